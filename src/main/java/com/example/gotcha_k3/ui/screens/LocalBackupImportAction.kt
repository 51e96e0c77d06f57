/*
 * Runs the first stage of a backup import. The picked URI is copied into the cache and analysed
 * against the database. Without conflicts it is imported at once; with conflicts the analysis is
 * stored in shared state and the conflict sheet is shown, leaving the resolved-import step to
 * finish.
 */
package com.example.gotcha_k3.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.service.BackupService
import com.example.gotcha_k3.service.ImportAnalysis
import com.example.gotcha_k3.service.analyzeImport
import com.example.gotcha_k3.service.executeImport

import java.io.File

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地备份导入操作：复制 URI 文件到缓存，解析后检查冲突
 */
internal class LocalBackupImportAction(
    private val context: Context,
    private val repo: GotchaRepository,
    private val uri: Uri,
    private val alert: MutableState<BackupAlert?>,
    private val importAnalysis: MutableState<ImportAnalysis?>,
    private val showConflictSheet: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // The fixed name means each import overwrites the previously copied zip.
            val localZip = File(context.cacheDir, "backup/import_src.zip")
            localZip.parentFile?.mkdirs()
            // The copy runs on the IO dispatcher, keeping stream work off the calling thread.
            withContext(Dispatchers.IO) {
                ImportZipCopy(context,uri,localZip)()
            }
            val analysis = analyzeImport(context, localZip, repo.database())
            if (analysis.conflicts.isNotEmpty()) {
                importAnalysis.value = analysis
                showConflictSheet.value = true
            } else {
                // With no conflicts there is nothing to resolve, so an empty resolution map is
                // passed.
                try {
                    executeImport(analysis, context, repo.database(), emptyMap())
                } finally {
                    BackupService.cleanupImportDirectory(analysis.tempDirectory)
                }
                val total = analysis.newSpaces.size + analysis.newItems.size
                alert.value = BackupAlert.ImportSuccess(total)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            alert.value = BackupAlert.ImportFailed(e.message ?: "")
        }
        // Cleared on both paths, including the conflict path, so the flag is not left set while
        // the sheet is open.
        isImporting.value = false
    }
}
