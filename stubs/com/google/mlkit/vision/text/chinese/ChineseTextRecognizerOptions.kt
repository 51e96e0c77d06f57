/*
 * STAND-IN for ML Kit (com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions). The
 * real text-recognition-chinese library is not served by any registry this build can reach and
 * needs a device's native model; this plain Kotlin stand-in keeps only the members the app calls.
 */
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
