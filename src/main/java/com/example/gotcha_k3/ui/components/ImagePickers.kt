/*
 * Image sources shared by the screens. rememberCameraCapture and rememberGalleryPicker each return
 * a launcher function; the picture taken or chosen reaches the callback as a Bitmap, or null when
 * the user cancels or the file cannot be decoded. SharedImageStore holds one picked Bitmap while
 * navigation moves from the screen that picked it to the create screen that reads it.
 */
package com.example.gotcha_k3.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SharedImageStore {
    /** The last picked image; the create screens read it and set it back to null when leaving. */
    @set:JvmName("assignPickedImage")
    var pickedImage: Bitmap? by mutableStateOf(null)

    fun setPickedImage(bitmap: Bitmap?) {
        pickedImage = bitmap
    }
}

/** Opens the camera for a preview-sized photo; the callback gets the Bitmap, or null if cancelled. */
@Composable
fun rememberCameraCapture(onResult: (Bitmap?) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        onResult(bitmap)
    }
    return { launcher.launch(null) }
}

/** Opens the photo library; the chosen image is decoded and handed to the callback, null if none. */
@Composable
fun rememberGalleryPicker(onResult: (Bitmap?) -> Unit): () -> Unit {
    val context = androidx.compose.ui.platform.LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onResult(uri?.let { decodeUri(context, it) })
    }
    return { launcher.launch("image/*") }
}

private fun decodeUri(context: Context, uri: Uri): Bitmap? = try {
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) {
    null
}
