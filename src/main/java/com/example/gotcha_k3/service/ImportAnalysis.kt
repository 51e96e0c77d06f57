/*
 * The result of analysing a backup zip against the database, kept until the import is executed:
 * the decoded manifest and the folder it was unzipped to. analyzeImport fills newSpaces, newItems
 * and conflicts; BackupService.analyzeImport fills spaceActions and itemActions instead.
 */
package com.example.gotcha_k3.service

import java.io.File

data class ImportAnalysis(
    val manifest: BackupManifest,
    val tempDirectory: File,
    val spaceActions: List<SpaceImportAction> = emptyList(),
    val itemActions: List<ItemImportAction> = emptyList(),
    val allItemsWouldBeOverwritten: Boolean = false,
    val newSpaces: MutableList<SpaceDTO> = mutableListOf(),
    val newItems: MutableList<ItemDTO> = mutableListOf(),
    val conflicts: MutableList<ConflictRecord> = mutableListOf(),
)

/** Whether a backed-up record is new here or collides with a local one of the same id. */
enum class ImportAction { INSERT, CONFLICT }

data class SpaceImportAction(
    val spaceDTO: SpaceDTO,
    val action: ImportAction,
    val existingThumbnail: ByteArray?,
    val existingHasImage: Boolean,
)

data class ItemImportAction(
    val itemDTO: ItemDTO,
    val action: ImportAction,
    val existingThumbnail: ByteArray?,
    val existingHasImage: Boolean,
)
