/*
 * STAND-IN for ML Kit (com.google.mlkit.vision.common.InputImage). The real ML Kit vision
 * libraries are not served by any registry this build can reach, and they need the models of a
 * device, so this plain Kotlin stand-in keeps only the members the app calls. An InputImage here
 * simply carries the bitmap and its rotation to the stand-in labeler and text recognizer.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class InputImage private constructor(val bitmapInternal: Bitmap, val rotationDegrees: Int) {

    val width: Int get() = bitmapInternal.width
    val height: Int get() = bitmapInternal.height

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}

/**
 * Runs stand-in detector work off the caller's thread, as ML Kit does, and hands the outcome back
 * through a real play-services Task, so `kotlinx.coroutines.tasks.await` works unchanged.
 */
object StandInTaskRunner {
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "mlkit-stand-in").apply { isDaemon = true }
    }

    fun <T> run(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
