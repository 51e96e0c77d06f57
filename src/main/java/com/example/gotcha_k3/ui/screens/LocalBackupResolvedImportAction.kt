/*
 * Runs the second stage of an import, after the user has chosen how each conflict is handled. The
 * stored analysis is applied with those resolutions, its temp directory is removed, the pending
 * analysis is cleared and a processed count is shown.
 */
package com.example.gotcha_k3.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.service.BackupService
import com.example.gotcha_k3.service.ConflictResolution
import com.example.gotcha_k3.service.ImportAnalysis
import com.example.gotcha_k3.service.executeImport

import kotlin.coroutines.cancellation.CancellationException

/**
 * 按所选的冲突处理方式执行导入，完成后清理临时目录
 */
internal class LocalBackupResolvedImportAction(
    private val context: Context,
    private val analysis: ImportAnalysis,
    private val resolutions: Map<String, ConflictResolution>,
    private val repo: GotchaRepository,
    private val importAnalysis: MutableState<ImportAnalysis?>,
    private val alert: MutableState<BackupAlert?>,
    private val isImporting: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            executeImport(analysis, context, repo.database(), resolutions)
            BackupService.cleanupImportDirectory(analysis.tempDirectory)
            // Cleared only after a successful import and cleanup, so the analysis stays in shared
            // state if either step throws.
            importAnalysis.value = null
            // Every conflict is counted whatever its resolution; for example, 2 new spaces, 5 new
            // items and 3 conflicts report 10.
            val total = analysis.newSpaces.size + analysis.newItems.size + analysis.conflicts.size
            alert.value = BackupAlert.ImportProcessed(total)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            alert.value = BackupAlert.ImportFailed(e.message ?: "")
        }
        isImporting.value = false
    }
}
