/*
 * Closed set of backup import and export outcomes, where each case carries either an item count or
 * a message string.
 */
package com.example.gotcha_k3.ui.screens

internal sealed class BackupAlert {
    data class ImportSuccess(val count: Int) : BackupAlert()
    data class ImportProcessed(val count: Int) : BackupAlert()
    data class FileReadFailed(val msg: String) : BackupAlert()
    data class ImportFailed(val msg: String) : BackupAlert()
    data class ExportFailed(val msg: String) : BackupAlert()
}
