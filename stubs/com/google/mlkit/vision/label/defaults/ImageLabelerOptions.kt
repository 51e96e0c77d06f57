/*
 * STAND-IN for ML Kit (com.google.mlkit.vision.label.defaults.ImageLabelerOptions). The real
 * image-labeling library is not served by any registry this build can reach and needs a device's
 * model; this plain Kotlin stand-in keeps only the members the app calls.
 */
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {

    class Builder {
        // ML Kit's default threshold for the base model.
        private var confidenceThreshold = 0.5f

        fun setConfidenceThreshold(confidenceThreshold: Float): Builder {
            this.confidenceThreshold = confidenceThreshold
            return this
        }

        fun build(): ImageLabelerOptions = ImageLabelerOptions(confidenceThreshold)
    }
}
