/*
 * Copies the content behind a URI into a local file, closing both streams; yields null when the
 * resolver opens no stream.
 */
package com.example.gotcha_k3.ui.screens

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

internal class ImportZipCopy(
    private val context: Context,
    private val uri:Uri,
    private val localZip: File
){
    operator fun invoke() = context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(localZip).use { output ->
            input.copyTo(output)
        }
    }
}
