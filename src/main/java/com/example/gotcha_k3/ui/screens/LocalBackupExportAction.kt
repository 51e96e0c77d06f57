/*
 * Exports the database as a backup zip and passes it to shareZip, turning any exception into an
 * ExportFailed alert.
 */
package com.example.gotcha_k3.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.service.BackupService

import kotlin.coroutines.cancellation.CancellationException

/**
 * 本地备份导出操作：打包全部数据后触发分享
 */
internal class LocalBackupExportAction(
    private val context: Context,
    private val repo: GotchaRepository,
    private val alert: MutableState<BackupAlert?>,
    private val isExporting: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val zip = BackupService.exportBackup(context, repo.database())
            shareZip(context, zip)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            alert.value = BackupAlert.ExportFailed(e.message ?: "")
        }
        // Reached after success or any caught exception, so the exporting flag is cleared either
        // way.
        isExporting.value = false
    }
}
