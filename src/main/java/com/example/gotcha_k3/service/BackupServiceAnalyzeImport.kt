/*
 * Builds an import preview from a backup ZIP without writing to the database. The archive is
 * extracted into a fresh cache directory, the metadata JSON is decoded into a manifest, and each
 * space and item is looked up locally by id. Records missing locally go to the new lists,
 * differing ones become conflicts, and identical ones are left out. On success the extracted
 * directory is kept and returned inside the ImportAnalysis so attachments can be read later; on
 * failure it is deleted before the error propagates.
 */
package com.example.gotcha_k3.service

import android.content.Context

import com.example.gotcha_k3.data.db.GotchaDatabase

import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Analyzes the backup ZIP and returns a diff without modifying the database.
 */
internal suspend fun analyzeImport(
    context: Context,
    zipFile: File,
    db: GotchaDatabase
): ImportAnalysis {
    // Unzip to temp directory
    val tempDir = File(context.cacheDir, "backup/import_${UUID.randomUUID()}")
    // The random UUID gives each analysis its own extraction folder, so repeated imports never mix
    // files.
    tempDir.mkdirs()

    try {
        BackupService.unzip(zipFile, tempDir)

        val jsonFile = BackupService.findMetadataJson(tempDir)
            ?: run {
                tempDir.deleteRecursively()
                throw BackupException("无效的备份文件")
            }

        val manifest = BackupService.json.decodeFromString<BackupManifest>(jsonFile.readText())
        // Attachments are resolved relative to wherever the metadata JSON was found, so a ZIP that
        // nests everything in a subfolder still works; tempDir is used only when the file has no
        // parent.
        val contentDir = jsonFile.parentFile ?: tempDir

        val analysis = ImportAnalysis(tempDirectory = contentDir, manifest = manifest)

        // Analyze spaces
        for (spaceDto in manifest.spaces) {
            val existing = db.spaceDao().getSpace(spaceDto.id)
            if (existing == null) {
                analysis.newSpaces.add(spaceDto)
            } else {
                // Check if different (not just timestamps)
                val importedUpdatedAt = BackupService.fromIso(spaceDto.updatedAt)
                // Any single difference, including updatedAt alone, yields a conflict; a space
                // whose four compared fields all match is neither new nor conflicting and is
                // skipped. updatedAt is compared to the second, the precision a backup keeps.
                if (existing.updatedAt / 1000 != importedUpdatedAt / 1000 ||
                    existing.name != spaceDto.name ||
                    existing.category != spaceDto.category ||
                    existing.tags != spaceDto.tags) {
                    analysis.conflicts.add(ConflictRecord(
                        id = spaceDto.id,
                        entityType = ConflictEntityType.SPACE,
                        existingName = existing.name,
                        existingUpdatedAt = existing.updatedAt,
                        existingThumbnailData = existing.thumbnailData,
                        importedName = spaceDto.name,
                        importedUpdatedAt = BackupService.fromIso(spaceDto.updatedAt),
                        importedThumbnailData = BackupService.loadThumbnailFromAttachment(
                            spaceDto.coverImageFileName, contentDir
                        )
                    ))
                }
            }
        }

        // Analyze items
        for (itemDto in manifest.items) {
            val existing = db.itemDao().getItem(itemDto.id)
            if (existing == null) {
                analysis.newItems.add(itemDto)
            } else {
                val importedUpdatedAt = BackupService.fromIso(itemDto.updatedAt)
                // Items compare notes instead of category, so an item with the same name, tags and
                // timestamp but edited notes still becomes a conflict.
                if (existing.updatedAt / 1000 != importedUpdatedAt / 1000 ||
                    existing.name != itemDto.name ||
                    existing.tags != itemDto.tags ||
                    existing.notes != itemDto.notes) {
                    analysis.conflicts.add(ConflictRecord(
                        id = itemDto.id,
                        entityType = ConflictEntityType.ITEM,
                        existingName = existing.name,
                        existingUpdatedAt = existing.updatedAt,
                        existingThumbnailData = existing.thumbnailData,
                        importedName = itemDto.name,
                        importedUpdatedAt = BackupService.fromIso(itemDto.updatedAt),
                        importedThumbnailData = BackupService.loadThumbnailFromAttachment(
                            itemDto.itemImageFileName, contentDir
                        )
                    ))
                }
            }
        }

        return analysis
    } catch (e: BackupException) {
        // A BackupException is rethrown unchanged so its message is not wrapped again by the
        // generic handler below.
        tempDir.deleteRecursively()
        throw e
    } catch (e: Exception) {
        // Other failures, such as unzipping, JSON decoding or database reads, are wrapped in a
        // BackupException with the original message appended; a cancellation goes on as it is.
        tempDir.deleteRecursively()
        if (e is CancellationException) throw e
        throw BackupException("导入失败：${e.message}")
    }
}
