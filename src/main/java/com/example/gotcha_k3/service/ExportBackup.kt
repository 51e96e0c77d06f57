/*
 * Builds a full backup archive on the IO dispatcher. It reads every space, pin and item from the
 * database, copies any existing cover and item images into a fresh per-call work directory, writes
 * the assembled manifest there as metadata.json, and zips that directory to a fixed path under the
 * cache. Pins are nested under their space and list the ids of their items, while items are
 * exported as one flat list. The work directory is removed whether or not the export succeeds.
 */
package com.example.gotcha_k3.service

import android.content.Context
import com.example.gotcha_k3.data.db.GotchaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * 导出备份（JSON 格式）。
 *
 * 输出：cache/backup/Gotcha_Backup.zip，返回该文件。
 *
 * 说明：
 * - 全量导出。
 * - 图片资产先复制到临时目录再压缩。
 */
internal suspend fun exportBackup(context: Context, db: GotchaDatabase): File =
    withContext(Dispatchers.IO) {
        // The random UUID gives each call its own work directory, so two exports do not share
        // attachment files.
        val workRoot = File(context.cacheDir, "backup/export_${UUID.randomUUID()}")
        workRoot.mkdirs()

        val backupZipFile = File(context.cacheDir, "backup/Gotcha_Backup.zip")
        backupZipFile.parentFile?.mkdirs()
        // The previous archive is removed before export begins, so if a later step fails, no older
        // archive remains at this path.
        if (backupZipFile.exists()) backupZipFile.delete()

        try {
            val attachmentsSrcRoot = File(workRoot, "attachments")
            attachmentsSrcRoot.mkdirs()

            // 1) 拉数据
            val spaces = db.spaceDao().allSpaces()
            val pins = db.pinDao().allPins()
            val items = db.itemDao().allItems()
            // Pins are not checked here: with no spaces and no items the export fails, but items
            // alone, with no spaces, still export.
            if (spaces.isEmpty() && items.isEmpty()) {
                throw BackupException("没有可导出的数据")
            }

            // 2) 组装 DTO（封面图/item 图先写入备份 attachments 目录）
            val spaceDtos = ArrayList<SpaceDTO>(spaces.size)
            for (space in spaces) {
                // The stored path is relative to filesDir; a missing file yields a null cover name
                // instead of an error.
                val coverFileName = space.coverImagePath?.let { rel ->
                    val src = File(context.filesDir, rel)
                    if (src.exists()) {
                        // Prefixing type and id keeps names unique across entities, e.g. space id
                        // 7 with cover covers/a.jpg becomes space_7_a.jpg.
                        val fileName = "space_${space.id}_${src.name}"
                        src.copyTo(File(attachmentsSrcRoot, fileName), overwrite = true)
                        fileName
                    } else {
                        null
                    }
                }

                val pinDtos = ArrayList<PinDTO>()
                // Pins whose spaceId matches no exported space are not written anywhere in the
                // manifest.
                val spacePins = pins.filter { it.spaceId == space.id }
                for (pin in spacePins) {
                    // Items link to pins only through these id lists; an item whose pinId matches
                    // no pin is still exported below, but no pin lists it.
                    val pinItemIds = items.filter { it.pinId == pin.id }.map { it.id }
                    pinDtos.add(
                        PinDTO(
                            id = pin.id,
                            name = pin.name,
                            coordinateX = pin.coordinateX,
                            coordinateY = pin.coordinateY,
                            createdAt = BackupService.toIsoDate(pin.createdAt),
                            updatedAt = BackupService.toIsoDate(pin.updatedAt),
                            itemIDs = pinItemIds,
                        ),
                    )
                }

                spaceDtos.add(
                    SpaceDTO(
                        id = space.id,
                        name = space.name,
                        category = space.category,
                        tags = space.tags,
                        coverImageFileName = coverFileName,
                        createdAt = BackupService.toIsoDate(space.createdAt),
                        updatedAt = BackupService.toIsoDate(space.updatedAt),
                        pins = pinDtos,
                    ),
                )
            }

            val itemDtos = ArrayList<ItemDTO>(items.size)
            for (item in items) {
                val itemImageName = item.itemImagePath?.let { rel ->
                    val src = File(context.filesDir, rel)
                    if (src.exists()) {
                        // Same naming scheme as covers; the item_ prefix keeps an item and a space
                        // with equal id and file name from overwriting each other.
                        val fileName = "item_${item.id}_${src.name}"
                        src.copyTo(File(attachmentsSrcRoot, fileName), overwrite = true)
                        fileName
                    } else {
                        null
                    }
                }

                itemDtos.add(
                    ItemDTO(
                        id = item.id,
                        name = item.name,
                        itemImageFileName = itemImageName,
                        aiDescription = item.aiDescription,
                        tags = item.tags,
                        notes = item.notes,
                        createdAt = BackupService.toIsoDate(item.createdAt),
                        updatedAt = BackupService.toIsoDate(item.updatedAt),
                    ),
                )
            }

            val manifest = BackupManifest(
                appVersion = BackupService.appVersionName(context),
                exportedAt = BackupService.toIso(Date()),
                spaces = spaceDtos,
                items = itemDtos,
            )

            // 3) 写 metadata.json 到临时根目录
            val metadataFile = File(workRoot, "metadata.json")
            metadataFile.writeText(
                BackupService.json.encodeToString(manifest),
                Charsets.UTF_8,
            )

            // 4) 压缩临时目录到 ZIP
            // Gotcha_Backup.zip 内部包含 metadata.json + attachments/
            BackupService.zipDirectory(workRoot, backupZipFile)

            // The archive lives in backup/, outside workRoot, so the cleanup in finally leaves it
            // in place.
            backupZipFile
        } finally {
            // Runs on success and on exceptions, including the empty-data BackupException, so
            // temporary copies are removed on both paths.
            workRoot.deleteRecursively()
        }
    }
