/*
 * STAND-IN for ML Kit text recognition (com.google.mlkit.vision.text: TextRecognition,
 * TextRecognizer, Text). The real Chinese-script recognizer (com.google.mlkit:text-recognition-
 * chinese) is not served by any registry this build can reach and reads characters with a
 * device's native model; this plain Kotlin stand-in keeps only the members the app calls. It has
 * no character model, so it honestly reads no text: every image gives a Text with no blocks,
 * delivered through a real play-services Task after the image has been checked.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.StandInTaskRunner
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.Closeable

class Text(val textBlocks: List<TextBlock>) {

    val text: String get() = textBlocks.joinToString("\n") { it.text }

    class TextBlock(val lines: List<Line>) {
        val text: String get() = lines.joinToString("\n") { it.text }
    }

    class Line(val text: String)
}

class TextRecognizer internal constructor() : Closeable {

    fun process(image: InputImage): Task<Text> = StandInTaskRunner.run {
        require(image.width > 0 && image.height > 0) { "Empty image" }
        // No character model: nothing can be read, so no blocks are returned.
        Text(emptyList())
    }

    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}
