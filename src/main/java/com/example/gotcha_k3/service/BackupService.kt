/*
 * Packs all spaces, pins, items and their image files into a zip backup, and restores such a
 * backup into the Room database in two steps. Export copies images into a cache folder, writes a
 * metadata.json manifest beside them, zips the folder and deletes it. Import first unzips and
 * sorts each backed-up space and item into INSERT or CONFLICT by id (analyzeImport), then applies
 * those actions with the caller's per-id resolutions (executeImport). Spaces are always applied
 * before items so pins exist when items look them up. Import works out of the BackupImport cache
 * folder until cleanupImportDirectory removes it.
 */
package com.example.gotcha_k3.service

import android.content.Context
import com.example.gotcha_k3.data.db.GotchaDatabase
import com.example.gotcha_k3.data.db.ItemEntity
import com.example.gotcha_k3.data.db.PinEntity
import com.example.gotcha_k3.data.db.SpaceEntity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Holds no per-call state beyond the shared Json and date formatter, so export and import each
 * work from their own fixed cache folder.
 */
object BackupService {

    /**
     * ignoreUnknownKeys lets a manifest carrying extra fields still decode into BackupManifest;
     * prettyPrint only affects how metadata.json looks.
     */
    internal val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Formats and parses UTC timestamps with a literal Z and no milliseconds, so sub-second
     * precision is lost on a round trip through a backup.
     */
    private val iso8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // region Export

    suspend fun exportBackup(context: Context, db: GotchaDatabase): File = withContext(Dispatchers.IO) {
        // Copies one stored image into the export attachments folder and returns the bare file
        // name recorded in the manifest, or null when there is no path or the file is gone.
        fun copyAttachmentToBackup(context: Context, relativeInDocuments: String?, attachmentsDir: File): String? {
            if (relativeInDocuments == null) return null
            val src = File(context.filesDir, relativeInDocuments)
            if (!src.exists()) return null

            // Files that map to the same name overwrite each other in the attachments folder, so
            // the last one copied wins.
            val fileName = ImageProcessingService.attachmentFileNameFromRelativePath(relativeInDocuments)
            src.copyTo(File(attachmentsDir, fileName), overwrite = true)
            return fileName
        }

        // Clearing the folder first keeps leftovers from an earlier export out of the new zip.
        val tmpDir = File(context.cacheDir, "BackupExport")
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()

        try {
            val attachmentsDir = File(tmpDir, "attachments")
            attachmentsDir.mkdirs()

            val spaceEntities = db.spaceDao().allSpaces()
            val itemEntities = db.itemDao().allItems()

            val spaceDTOs = spaceEntities.map { space ->
                val coverRel = copyAttachmentToBackup(context, space.coverImagePath, attachmentsDir)
                // Each pin records the ids of items currently assigned to it, which is how pin
                // membership survives the round trip.
                val pins = db.pinDao().getPinsBySpaceId(space.id).map { pin ->
                    PinDTO(
                        id = pin.id,
                        name = pin.name,
                        coordinateX = pin.coordinateX,
                        coordinateY = pin.coordinateY,
                        createdAt = toIso(Date(pin.createdAt)),
                        updatedAt = toIso(Date(pin.updatedAt)),
                        itemIDs = itemEntities.filter { it.pinId == pin.id }.map { it.id },
                    )
                }
                SpaceDTO(
                    id = space.id,
                    name = space.name,
                    category = space.category,
                    tags = space.tags,
                    coverImageFileName = coverRel,
                    createdAt = toIso(Date(space.createdAt)),
                    updatedAt = toIso(Date(space.updatedAt)),
                    pins = pins,
                )
            }

            val itemDTOs = itemEntities.map { item ->
                val imageRel = copyAttachmentToBackup(context, item.itemImagePath, attachmentsDir)
                // spaceID is always written as null; an item's placement travels through pinID and
                // the pins' itemIDs lists.
                ItemDTO(
                    id = item.id,
                    spaceID = null,
                    pinID = item.pinId,
                    name = item.name,
                    itemImageFileName = imageRel,
                    aiDescription = item.aiDescription,
                    tags = item.tags,
                    notes = item.notes,
                    createdAt = toIso(Date(item.createdAt)),
                    updatedAt = toIso(Date(item.updatedAt)),
                )
            }

            // includedResources lists "items" only when at least one item was exported.
            val manifest = BackupManifest(
                formatVersion = 1,
                exportedAt = toIso(Date()),
                appVersion = appVersionName(context),
                includedResources = if (itemDTOs.isNotEmpty()) listOf("spaces", "items") else listOf("spaces"),
                spaces = spaceDTOs,
                items = itemDTOs,
            )

            File(tmpDir, "metadata.json").writeText(
                json.encodeToString(BackupManifest.serializer(), manifest),
                Charsets.UTF_8,
            )

            // The zip lives in cacheDir outside tmpDir, so it survives the cleanup in finally; the
            // millisecond suffix keeps back-to-back exports apart.
            val zipFile = File(context.cacheDir, "Gotcha_Backup_${System.currentTimeMillis()}.zip")
            zipDirectory(tmpDir, zipFile)
            zipFile
        } finally {
            // Runs on success and on failure, so the unzipped working copy never outlives the
            // call.
            tmpDir.deleteRecursively()
        }
    }

    // endregion

    // region Import — Step 1: Analyze

    suspend fun analyzeImport(context: Context, zipFile: File, db: GotchaDatabase): ImportAnalysis = withContext(Dispatchers.IO) {
        // Any previous import folder is wiped, so only one analysis can be pending at a time.
        val tmpDir = File(context.cacheDir, "BackupImport")
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()

        unzip(zipFile, tmpDir)

        // The manifest may sit at the zip root or one folder down; the folder where it is found
        // becomes the content directory.
        val metadataFile = findMetadataJson(tmpDir)
            ?: throw BackupException("备份文件中缺少 metadata.json")

        val manifest = try {
            json.decodeFromString(BackupManifest.serializer(), metadataFile.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            throw BackupException("metadata.json 解析失败：${e.localizedMessage}")
        }

        // Only format version 1 is accepted; any other value stops the import before the database
        // is touched.
        if (manifest.formatVersion != 1) {
            throw BackupException("不支持格式版本 ${manifest.formatVersion}，当前仅支持 1")
        }

        // Attachments are resolved relative to the manifest's folder, which covers zips that wrap
        // everything in one top-level directory.
        val contentDir = metadataFile.parentFile ?: tmpDir

        // An id already present locally becomes a CONFLICT that carries the local thumbnail and
        // whether a cover image exists, so the caller can show both sides.
        val spaceActions = manifest.spaces.map { spaceDTO ->
            val existing = db.spaceDao().getSpace(spaceDTO.id)
            if (existing == null) {
                SpaceImportAction(spaceDTO, ImportAction.INSERT, null, false)
            } else {
                SpaceImportAction(
                    spaceDTO = spaceDTO,
                    action = ImportAction.CONFLICT,
                    existingThumbnail = existing.thumbnailData,
                    existingHasImage = existing.coverImagePath != null,
                )
            }
        }

        val itemActions = manifest.items.map { itemDTO ->
            val existing = db.itemDao().getItem(itemDTO.id)
            if (existing == null) {
                ItemImportAction(itemDTO, ImportAction.INSERT, null, false)
            } else {
                ItemImportAction(
                    itemDTO = itemDTO,
                    action = ImportAction.CONFLICT,
                    existingThumbnail = existing.thumbnailData,
                    existingHasImage = existing.itemImagePath != null,
                )
            }
        }

        val allOverwrite = (spaceActions.isNotEmpty() || itemActions.isNotEmpty()) &&
            spaceActions.all { it.action == ImportAction.CONFLICT } && itemActions.all { it.action == ImportAction.CONFLICT }

        ImportAnalysis(
            manifest = manifest,
            tempDirectory = contentDir,
            spaceActions = spaceActions,
            itemActions = itemActions,
            allItemsWouldBeOverwritten = allOverwrite,
        )
    }

    // endregion

    // region Import — Step 2: Execute

    suspend fun executeImport(
        context: Context,
        analysis: ImportAnalysis,
        resolutions: Map<String, ConflictResolution>,
        db: GotchaDatabase,
    ) = withContext(Dispatchers.IO) {
        // Attachment paths are taken from the analysis, so the unzipped folder must still exist
        // when this runs.
        val manifest = analysis.manifest
        val attachmentDir = File(analysis.tempDirectory, "attachments")

        // Spaces come first because inserting a space creates its pins, and insertItem links an
        // item only to pins that already exist locally.
        for (sa in analysis.spaceActions) {
            // An id with no entry in resolutions defaults to SKIP; the value is only read for
            // CONFLICT actions.
            val resolution = resolutions[sa.spaceDTO.id] ?: ConflictResolution.SKIP
            when (sa.action) {
                ImportAction.INSERT -> insertSpace(context, db, sa.spaceDTO, manifest, attachmentDir)
                ImportAction.CONFLICT -> handleSpaceConflict(context, db, sa.spaceDTO, resolution, manifest, attachmentDir)
            }
        }

        for (ia in analysis.itemActions) {
            val resolution = resolutions[ia.itemDTO.id] ?: ConflictResolution.SKIP
            when (ia.action) {
                ImportAction.INSERT -> insertItem(context, db, ia.itemDTO, manifest, attachmentDir)
                ImportAction.CONFLICT -> handleItemConflict(context, db, ia.itemDTO, resolution, manifest, attachmentDir)
            }
        }
    }

    /**
     * Deletes the folder, and its parent when that is an import root (BackupImport or import_…),
     * which for a content directory one level down reaches the root; a content directory that is
     * the root itself leaves its parent, the cache, alone.
     */
    fun cleanupImportDirectory(dir: File) {
        runCatching { dir.parentFile?.takeIf { it.name == "BackupImport" || it.name.startsWith("import_") }?.deleteRecursively() }
        runCatching { dir.deleteRecursively() }
    }

    // endregion

    // region Insert/Conflict

    internal suspend fun insertSpace(
        context: Context,
        db: GotchaDatabase,
        dto: SpaceDTO,
        manifest: BackupManifest,
        attachmentDir: File,
        idOverride: String? = null,
        nameSuffix: String = "",
    ) {
        // The cover gets a fresh file name under SpaceCovers, and the thumbnail is rebuilt from
        // that copy rather than taken from the backup.
        val coverRel = copyAttachmentToDocuments(context, dto.coverImageFileName, "SpaceCovers", attachmentDir)
        val coverThumb = coverRel?.let { File(context.filesDir, it) }
            ?.takeIf { it.exists() }
            ?.readBytes()
            ?.let { ImageProcessingService.thumbnailFromData(it) }

        val entity = SpaceEntity(
            id = idOverride ?: dto.id,
            name = dto.name + nameSuffix,
            category = dto.category,
            tags = dto.tags,
            coverImagePath = coverRel,
            thumbnailData = coverThumb,
            createdAt = fromIso(dto.createdAt),
            updatedAt = fromIso(dto.updatedAt),
        )
        db.spaceDao().upsert(entity)

        // With an idOverride the space is stored as a new record, and each pin also gets a fresh
        // UUID so it cannot collide with the original pins.
        val currentSpaceId = idOverride ?: dto.id
        for (pinDTO in dto.pins) {
            val pinEntity = PinEntity(
                id = if (idOverride != null) UUID.randomUUID().toString() else pinDTO.id,
                spaceId = currentSpaceId,
                name = pinDTO.name,
                coordinateX = pinDTO.coordinateX,
                coordinateY = pinDTO.coordinateY,
                createdAt = fromIso(pinDTO.createdAt),
                updatedAt = fromIso(pinDTO.updatedAt),
            )
            db.pinDao().upsert(pinEntity)

            // Only items already in the database are reassigned here; items inserted later find
            // their pin through insertItem's own search.
            for (itemId in pinDTO.itemIDs) {
                val item = db.itemDao().getItem(itemId)
                item?.let { db.itemDao().assignToPin(it.id, pinEntity.id) }
            }
        }
    }

    internal suspend fun insertItem(
        context: Context,
        db: GotchaDatabase,
        dto: ItemDTO,
        manifest: BackupManifest,
        attachmentDir: File,
        idOverride: String? = null,
        nameSuffix: String = "",
    ) {
        val imageRel = copyAttachmentToDocuments(context, dto.itemImageFileName, "ItemImages", attachmentDir)
        val imageThumb = imageRel?.let { File(context.filesDir, it) }
            ?.takeIf { it.exists() }
            ?.readBytes()
            ?.let { ImageProcessingService.thumbnailFromData(it) }

        // Without an id override, link the item to the first pin in the backup that lists it and exists locally
        var resolvedPinId: String? = null
        // For a KEEP_BOTH copy the search is skipped, so the duplicated item is stored with no
        // pin.
        if (idOverride == null) {
            search@ for (spaceDTO in manifest.spaces) {
                for (pinDTO in spaceDTO.pins) {
                    if (pinDTO.itemIDs.contains(dto.id) && db.pinDao().getPin(pinDTO.id) != null) {
                        resolvedPinId = pinDTO.id
                        break@search
                    }
                }
            }
        }

        // Unparseable timestamps become 0 through fromIso rather than failing the insert.
        val entity = ItemEntity(
            id = idOverride ?: dto.id,
            pinId = resolvedPinId,
            name = dto.name + nameSuffix,
            itemImagePath = imageRel,
            thumbnailData = imageThumb,
            aiDescription = dto.aiDescription,
            tags = dto.tags,
            notes = dto.notes,
            createdAt = fromIso(dto.createdAt),
            updatedAt = fromIso(dto.updatedAt),
        )
        db.itemDao().upsert(entity)
    }

    internal suspend fun handleSpaceConflict(
        context: Context,
        db: GotchaDatabase,
        dto: SpaceDTO,
        resolution: ConflictResolution,
        manifest: BackupManifest,
        attachmentDir: File,
    ) {
        when (resolution) {
            ConflictResolution.SKIP -> return
            ConflictResolution.REPLACE_WITH_IMPORTED -> {
                // If the local record has vanished since analysis, the conflict is dropped
                // silently.
                val existing = db.spaceDao().getSpace(dto.id) ?: return
                // The old image file is removed before the new one is copied, so a backup entry
                // without an image leaves the record with no image path.
                ImageProcessingService.deleteImage(context, existing.coverImagePath)

                val coverRel = copyAttachmentToDocuments(context, dto.coverImageFileName, "SpaceCovers", attachmentDir)
                val coverThumb = coverRel?.let { File(context.filesDir, it) }
                    ?.takeIf { it.exists() }
                    ?.readBytes()
                    ?.let { ImageProcessingService.thumbnailFromData(it) }

                // copy keeps the local id and createdAt; the old thumbnail stays when no new one
                // could be made.
                db.spaceDao().upsert(
                    existing.copy(
                        name = dto.name,
                        category = dto.category,
                        tags = dto.tags,
                        coverImagePath = coverRel,
                        thumbnailData = coverThumb ?: existing.thumbnailData,
                        updatedAt = fromIso(dto.updatedAt),
                    ),
                )
            }
            ConflictResolution.KEEP_BOTH -> {
                // A KEEP_BOTH copy gets a new UUID and " (1)" appended to its name, e.g. "Garage"
                // becomes "Garage (1)".
                insertSpace(context, db, dto, manifest, attachmentDir, idOverride = UUID.randomUUID().toString(), nameSuffix = " (1)")
            }
        }
    }

    internal suspend fun handleItemConflict(
        context: Context,
        db: GotchaDatabase,
        dto: ItemDTO,
        resolution: ConflictResolution,
        manifest: BackupManifest,
        attachmentDir: File,
    ) {
        when (resolution) {
            ConflictResolution.SKIP -> return
            ConflictResolution.REPLACE_WITH_IMPORTED -> {
                val existing = db.itemDao().getItem(dto.id) ?: return
                ImageProcessingService.deleteImage(context, existing.itemImagePath)

                val imageRel = copyAttachmentToDocuments(context, dto.itemImageFileName, "ItemImages", attachmentDir)
                val imageThumb = imageRel?.let { File(context.filesDir, it) }
                    ?.takeIf { it.exists() }
                    ?.readBytes()
                    ?.let { ImageProcessingService.thumbnailFromData(it) }

                // The item's existing pinId is left as it is; only descriptive fields, image and
                // updatedAt are replaced.
                db.itemDao().upsert(
                    existing.copy(
                        name = dto.name,
                        itemImagePath = imageRel,
                        thumbnailData = imageThumb ?: existing.thumbnailData,
                        aiDescription = dto.aiDescription,
                        tags = dto.tags,
                        notes = dto.notes,
                        updatedAt = fromIso(dto.updatedAt),
                    ),
                )
            }
            ConflictResolution.KEEP_BOTH -> {
                insertItem(context, db, dto, manifest, attachmentDir, idOverride = UUID.randomUUID().toString(), nameSuffix = " (1)")
            }
        }
    }

    // endregion

    // region Helpers

    private fun copyAttachmentToDocuments(context: Context, relativeInBackup: String?, subdirectory: String, attachmentDir: File): String? {
        // Returns a path relative to filesDir such as "ItemImages/<uuid>.jpg", or null when the
        // name is absent, escapes attachmentDir or names no file.
        if (relativeInBackup == null) return null
        val src = fileInsideDirectory(attachmentDir, relativeInBackup) ?: return null
        if (!src.exists()) return null

        val destDir = File(context.filesDir, subdirectory).apply { mkdirs() }
        // Every imported image is named with a new UUID and a .jpg extension whatever the source
        // name was, so repeated imports never overwrite each other.
        val destFileName = "${UUID.randomUUID()}.jpg"
        src.copyTo(File(destDir, destFileName), overwrite = true)
        return "$subdirectory/$destFileName"
    }

    /**
     * Builds a thumbnail straight from a file in the backup's attachments folder, with the same
     * containment check as the copy step.
     */
    internal fun loadThumbnailFromAttachment(fileName: String?, contentDir: File): ByteArray? {
        if (fileName == null) return null
        val file = fileInsideDirectory(File(contentDir, "attachments"), fileName) ?: return null
        if (!file.exists()) return null
        return ImageProcessingService.thumbnailFromData(file.readBytes())
    }

    /**
     * Accepts a name only if its canonical path sits strictly below baseDir. With baseDir
     * /x/attachments, "../metadata.json" resolves to /x/metadata.json and returns null, and the
     * added separator also rejects /x/attachments2/a.
     */
    private fun fileInsideDirectory(baseDir: File, name: String): File? {
        val file = File(baseDir, name)
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        return if (filePath.startsWith(basePath + File.separator)) file else null
    }

    /**
     * Looks only at the root and one level of subfolders; when several subfolders hold a manifest,
     * the first one listFiles returns wins.
     */
    internal fun findMetadataJson(dir: File): File? {
        val direct = File(dir, "metadata.json")
        if (direct.exists()) return direct

        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                val nested = File(child, "metadata.json")
                if (nested.exists()) return nested
            }
        }
        return null
    }

    @Throws(IOException::class)
    internal fun zipDirectory(sourceDir: File, zipFile: File) {
        // Only regular files become entries, so empty folders are not stored in the archive.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            sourceDir.walkTopDown().forEach { file ->
                if (file.isFile) {
                    // Paths are relative to the export folder and use forward slashes, giving
                    // entries like "metadata.json" and "attachments/a.jpg" at the archive root.
                    val entryName = file.relativeTo(sourceDir).invariantSeparatorsPath
                    zos.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
    }

    @Throws(BackupException::class, IOException::class)
    internal fun unzip(zipFile: File, destDir: File) {
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Each entry's canonical path must equal destDir or lie below it; a name such as
                // "../x" throws before anything is written.
                val outFile = File(destDir, entry.name)
                // Reject entries that would land outside destDir
                val outPath = outFile.canonicalPath
                val destPath = destDir.canonicalPath
                if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                    throw BackupException("无效的备份文件")
                }
                // Parent folders are created for file entries too, since archives need not list
                // directory entries before the files inside them.
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { zis.copyTo(it) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Falls back to "1.0" when the package lookup throws or reports no version name.
     */
    internal fun appVersionName(context: Context): String {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        }.getOrDefault("1.0")
    }

    internal fun toIso(date: Date): String = iso8601.format(date)

    /**
     * Yields 0 for text the formatter cannot parse, so a bad timestamp maps to the epoch instead
     * of raising.
     */
    internal fun fromIso(value: String): Long {
        return runCatching { iso8601.parse(value)?.time }.getOrNull() ?: 0L
    }

    /**
     * Formats epoch milliseconds through the same UTC pattern as toIso.
     */
    internal fun toIsoDate(millis: Long): String = toIso(Date(millis))

    // endregion
}
