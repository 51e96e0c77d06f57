/*
 * Applies an ImportAnalysis: new spaces are inserted first, then new items, then each conflict is
 * handled with the resolution chosen for its id. Attachments are read from an "attachments" folder
 * under the analysis's directory.
 */
package com.example.gotcha_k3.service

import android.content.Context

import com.example.gotcha_k3.data.db.GotchaDatabase

import java.io.File

/**
 * Executes the import with user-provided conflict resolutions.
 */
internal suspend fun executeImport(
    analysis: ImportAnalysis,
    context: Context,
    db: GotchaDatabase,
    resolutions: Map<String, ConflictResolution>
) {
    val attachmentsDir = File(analysis.tempDirectory, "attachments")
    val manifest = analysis.manifest

    // Import new spaces
    for (spaceDto in analysis.newSpaces) {
        BackupService.insertSpace(context, db, spaceDto, manifest, attachmentsDir)
    }

    // Import new items
    for (itemDto in analysis.newItems) {
        BackupService.insertItem(context, db, itemDto, manifest, attachmentsDir)
    }

    // Handle conflicts
    for (conflict in analysis.conflicts) {
        // Conflicts with no resolution from the caller are skipped, so this loop leaves those
        // local records untouched.
        val resolution = resolutions[conflict.id] ?: continue

        when (conflict.entityType) {
            ConflictEntityType.SPACE -> {
                // The full DTO is looked up again in the manifest by id because ConflictRecord
                // holds only summary fields; if no match exists, the conflict is skipped.
                val spaceDto = manifest.spaces.find { it.id == conflict.id } ?: continue
                BackupService.handleSpaceConflict(context, db, spaceDto, resolution, manifest, attachmentsDir)
            }
            ConflictEntityType.ITEM -> {
                val itemDto = manifest.items.find { it.id == conflict.id } ?: continue
                BackupService.handleItemConflict(context, db, itemDto, resolution, manifest, attachmentsDir)
            }
        }
    }
}
