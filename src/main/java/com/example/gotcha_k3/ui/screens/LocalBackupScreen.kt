/*
 * Local export / import, reached from Settings. Export packs everything into a zip and hands it to
 * the share sheet (shareZip). Import takes a zip from the document picker; when the analysis finds
 * conflicts they are listed here, each with Replace / Keep both / Skip, and Import applies them.
 * Every outcome is shown as a BackupAlert dialog.
 */
package com.example.gotcha_k3.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.service.ConflictResolution
import com.example.gotcha_k3.service.ImportAnalysis
import com.example.gotcha_k3.ui.theme.AppTheme
import java.io.File
import kotlinx.coroutines.launch

/**
 * All screen state lives in remembered holders here. Export and import run on the composition's
 * coroutine scope through action objects that are built and then invoked with a trailing (). Those
 * actions receive the same MutableState holders, so any value they write there recomposes this
 * screen.
 */
@Composable
fun LocalBackupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { GotchaRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    // Null means no dialog; any non-null BackupAlert shows the AlertDialog at the end of this
    // composable until it is dismissed.
    val alert = remember { mutableStateOf<BackupAlert?>(null) }
    // The two busy flags disable both top buttons, so an export and an import cannot be started
    // together. They are set true here just before each launch, and clearing them is left to the
    // action that receives the holder.
    val isExporting = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    // The conflict list is drawn only while showConflictSheet is true and importAnalysis is
    // non-null.
    val importAnalysis = remember { mutableStateOf<ImportAnalysis?>(null) }
    val showConflictSheet = remember { mutableStateOf(false) }
    // Holds the chosen resolution per conflict id; a conflict with no entry counts as SKIP, both
    // in the chips and in the map built on Confirm.
    val resolutions = remember { mutableStateMapOf<String, ConflictResolution>() }

    // GetContent yields null when the picker is cancelled, and then no state changes.
    val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        isImporting.value = true
        // Choices made for an earlier file are dropped before the new one is analysed, so none of
        // them is applied to the new file's conflicts.
        resolutions.clear()
        scope.launch { LocalBackupImportAction(context, repo, uri, alert, importAnalysis, showConflictSheet, isImporting)() }
    }

    Column(
        Modifier.fillMaxSize().background(AppTheme.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.done)) }
            Text(stringResource(R.string.local_export_import), color = AppTheme.titleText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(stringResource(R.string.data_stays_on_your_device_and_is_never_uploaded), color = AppTheme.bodyText)
        Button(
            enabled = !isExporting.value && !isImporting.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                isExporting.value = true
                scope.launch { LocalBackupExportAction(context, repo, alert, isExporting)() }
            },
        ) { Text(stringResource(R.string.export_backup)) }
        // GetContent is launched with the zip MIME type, so the picker offers zip documents.
        Button(
            enabled = !isExporting.value && !isImporting.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = { pickZip.launch("application/zip") },
        ) { Text(stringResource(R.string.import_backup)) }

        // Read once into a local so the null check smart-casts it and the Confirm lambda keeps
        // this analysis even if the state changes later.
        val analysis = importAnalysis.value
        if (showConflictSheet.value && analysis != null) {
            Text(stringResource(R.string.import_conflicts), color = AppTheme.titleText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            analysis.conflicts.forEach { conflict ->
                Text("${conflict.existingName} → ${conflict.importedName}", color = AppTheme.titleText)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each conflict row offers three chips; with no tap yet, Skip shows as
                    // selected because the lookup defaults to SKIP.
                    listOf(
                        ConflictResolution.REPLACE_WITH_IMPORTED to R.string.replace,
                        ConflictResolution.KEEP_BOTH to R.string.keep_both,
                        ConflictResolution.SKIP to R.string.skip,
                    ).forEach { (resolution, label) ->
                        FilterChip(
                            selected = (resolutions[conflict.id] ?: ConflictResolution.SKIP) == resolution,
                            onClick = { resolutions[conflict.id] = resolution },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
            }
            // Confirm hides the list before launching and builds a map covering every conflict, so
            // the action never sees a missing id. For conflicts a and b with only a set to
            // Replace, chosen is {a=REPLACE_WITH_IMPORTED, b=SKIP}.
            Button(
                enabled = !isImporting.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    showConflictSheet.value = false
                    isImporting.value = true
                    val chosen = analysis.conflicts.associate { it.id to (resolutions[it.id] ?: ConflictResolution.SKIP) }
                    scope.launch { LocalBackupResolvedImportAction(context, analysis, chosen, repo, importAnalysis, alert, isImporting)() }
                },
            ) { Text(stringResource(R.string.confirm)) }
        }
    }

    // Both success kinds show the same count string, while the three failure kinds show their own
    // message and switch the title to backup_failed. Either dismissing the dialog or tapping
    // Confirm clears the alert.
    alert.value?.let { current ->
        val message = when (current) {
            is BackupAlert.ImportSuccess -> stringResource(R.string.import_done_arg, current.count)
            is BackupAlert.ImportProcessed -> stringResource(R.string.import_done_arg, current.count)
            is BackupAlert.FileReadFailed -> current.msg
            is BackupAlert.ImportFailed -> current.msg
            is BackupAlert.ExportFailed -> current.msg
        }
        val failed = current is BackupAlert.FileReadFailed || current is BackupAlert.ImportFailed || current is BackupAlert.ExportFailed
        AlertDialog(
            onDismissRequest = { alert.value = null },
            confirmButton = { TextButton(onClick = { alert.value = null }) { Text(stringResource(R.string.confirm)) } },
            title = { Text(stringResource(if (failed) R.string.backup_failed else R.string.local_export_import)) },
            text = { Text(message) },
        )
    }
}

/** Hands the zip to the share sheet through the app's FileProvider. */
internal fun shareZip(context: Context, zip: File) {
    // The authority must match the FileProvider the app declares as packageName plus
    // .fileprovider. getUriForFile throws IllegalArgumentException for a file outside that
    // provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zip)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without the read grant, the app chosen in the share sheet could not open the content
        // URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser wraps send as its EXTRA_INTENT, which is where BackupTest reads the stream URI
    // back; the null title leaves the system default.
    context.startActivity(Intent.createChooser(send, null))
}
