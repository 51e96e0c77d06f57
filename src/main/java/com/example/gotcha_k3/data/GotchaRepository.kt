/*
 * Gives callers one entry point over the database's space, pin and item DAOs. Observe and get
 * methods pass DAO results through unchanged, while write methods build or copy entities, stamp
 * timestamps and hand them to the DAO. Images go through ImageProcessingService, whose detail path
 * and thumbnail data are stored on the entity, and files are deleted when a space or item is
 * removed or its image replaced. One shared instance, holding the application context and
 * database, comes from getInstance.
 */
package com.example.gotcha_k3.data

import android.content.Context
import android.graphics.Bitmap
import com.example.gotcha_k3.data.db.GotchaDatabase
import com.example.gotcha_k3.data.db.ItemEntity
import com.example.gotcha_k3.data.db.ItemWithSpace
import com.example.gotcha_k3.data.db.PinEntity
import com.example.gotcha_k3.data.db.PinWithMeta
import com.example.gotcha_k3.data.db.SpaceEntity
import com.example.gotcha_k3.data.db.SpaceWithCount
import com.example.gotcha_k3.service.ImageProcessingService
import kotlinx.coroutines.flow.Flow

/**
 * The constructor is private, so instances come only from getInstance.
 */
class GotchaRepository private constructor(
    private val context: Context,
    private val db: GotchaDatabase,
) {
    private val spaceDao = db.spaceDao()
    private val pinDao = db.pinDao()
    private val itemDao = db.itemDao()

    fun observeSpacesWithCount(): Flow<List<SpaceWithCount>> = spaceDao.observeSpacesWithCount()
    fun observeSpace(id: String): Flow<SpaceEntity?> = spaceDao.observeSpace(id)
    fun observePinsWithMeta(spaceId: String): Flow<List<PinWithMeta>> = pinDao.observePinsWithMeta(spaceId)
    fun observeItemsWithSpace(): Flow<List<ItemWithSpace>> = itemDao.observeItemsWithSpace()
    fun observeItemsForPin(pinId: String): Flow<List<ItemEntity>> = itemDao.observeItemsForPin(pinId)
    fun observeUnlinkedItems(): Flow<List<ItemEntity>> = itemDao.observeUnlinkedItems()
    fun observePin(id: String): Flow<PinEntity?> = pinDao.observePin(id)
    fun observeItem(id: String): Flow<ItemEntity?> = itemDao.observeItem(id)

    suspend fun getSpace(id: String): SpaceEntity? = spaceDao.getSpace(id)
    suspend fun getPin(id: String): PinEntity? = pinDao.getPin(id)
    suspend fun getItem(id: String): ItemEntity? = itemDao.getItem(id)

    suspend fun createSpace(name: String, tags: List<String>, coverImage: Bitmap?): SpaceEntity {
        // With no cover bitmap nothing is written to storage, and both coverImagePath and
        // thumbnailData stay null.
        val saved = coverImage?.let { ImageProcessingService.processImage(context, it, "SpaceCovers") }
        val now = System.currentTimeMillis()
        val space = SpaceEntity(
            name = name.trim(),
            category = tags.firstOrNull().orEmpty(),
            tags = tags,
            coverImagePath = saved?.detailImagePath,
            thumbnailData = saved?.thumbnailData,
            createdAt = now,
            updatedAt = now,
        )
        // The entity built here is returned as is, not read back from the DAO.
        spaceDao.upsert(space)
        return space
    }

    suspend fun updateSpace(space: SpaceEntity, name: String, tags: List<String>, newCoverImage: Bitmap?) {
        // The old path is captured before coverPath can be overwritten, so the delete below
        // targets the previous file.
        val oldPath = space.coverImagePath
        var coverPath: String? = space.coverImagePath
        var thumbnail = space.thumbnailData

        // A replaced cover is stored first, then the previous file is removed
        newCoverImage?.let {
            val saved = ImageProcessingService.processImage(context, it, "SpaceCovers")
            coverPath = saved.detailImagePath
            thumbnail = saved.thumbnailData
            // If processImage throws, this line and the DAO update are never reached, so the old
            // file and row stay as they were.
            ImageProcessingService.deleteImage(context, oldPath)
        }

        spaceDao.update(
            space.copy(
                name = name.trim(),
                category = tags.firstOrNull().orEmpty(),
                tags = tags,
                coverImagePath = coverPath,
                thumbnailData = thumbnail,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun deleteSpace(space: SpaceEntity) {
        // The image file goes before the row, and the path handed to deleteImage may be null when
        // the space has no cover.
        ImageProcessingService.deleteImage(context, space.coverImagePath)
        spaceDao.delete(space)
    }

    suspend fun createPin(spaceId: String, x: Double, y: Double): PinEntity {
        val now = System.currentTimeMillis()
        // New pins start with an empty name until renamePin sets one.
        val pin = PinEntity(spaceId = spaceId, name = "", coordinateX = x, coordinateY = y, createdAt = now, updatedAt = now)
        pinDao.upsert(pin)
        return pin
    }

    /**
     * The pin is written exactly as given, and unlike movePin and renamePin no updatedAt is
     * stamped here.
     */
    suspend fun updatePin(pin: PinEntity) {
        pinDao.update(pin)
    }

    suspend fun movePin(pin: PinEntity, x: Double, y: Double) {
        pinDao.update(pin.copy(coordinateX = x, coordinateY = y, updatedAt = System.currentTimeMillis()))
    }

    suspend fun renamePin(pin: PinEntity, name: String) {
        pinDao.update(pin.copy(name = name, updatedAt = System.currentTimeMillis()))
    }

    suspend fun deletePin(pin: PinEntity) {
        pinDao.delete(pin)
    }

    suspend fun createItem(name: String, tags: List<String>, notes: String, pinId: String?, image: Bitmap?): ItemEntity {
        val saved = image?.let { ImageProcessingService.processImage(context, it, "ItemImages") }
        val now = System.currentTimeMillis()
        val item = ItemEntity(
            pinId = pinId,
            name = name.trim(),
            itemImagePath = saved?.detailImagePath,
            thumbnailData = saved?.thumbnailData,
            tags = tags,
            notes = notes,
            createdAt = now,
            updatedAt = now,
        )
        itemDao.upsert(item)
        return item
    }

    suspend fun updateItem(item: ItemEntity, name: String, tags: List<String>, notes: String, pinId: String?, newImage: Bitmap?) {
        val oldPath = item.itemImagePath
        var path: String? = item.itemImagePath
        var thumbnail = item.thumbnailData

        // A replaced image is stored first, then the previous file is removed
        newImage?.let {
            val saved = ImageProcessingService.processImage(context, it, "ItemImages")
            path = saved.detailImagePath
            thumbnail = saved.thumbnailData
            ImageProcessingService.deleteImage(context, oldPath)
        }

        // Fields not named in copy, such as aiDescription and createdAt, keep the values of the item
        // passed in.
        itemDao.upsert(
            item.copy(
                pinId = pinId,
                name = name.trim(),
                itemImagePath = path,
                thumbnailData = thumbnail,
                tags = tags,
                notes = notes,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun deleteItem(item: ItemEntity) {
        ImageProcessingService.deleteImage(context, item.itemImagePath)
        itemDao.delete(item)
    }

    suspend fun assignItemsToPin(itemIds: Set<String>, pinId: String) {
        // Each id is assigned by its own DAO call in set order, and an empty set makes no calls.
        itemIds.forEach { itemDao.assignToPin(it, pinId) }
    }

    fun database(): GotchaDatabase = db

    companion object {
        /**
         * Volatile makes a write to INSTANCE visible to other threads, which the unlocked first
         * check in getInstance depends on.
         */
        @Volatile
        private var INSTANCE: GotchaRepository? = null

        fun getInstance(context: Context): GotchaRepository =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock keeps two threads that both passed the
                // first check from building two instances, and the application context keeps a
                // short-lived context from being held.
                INSTANCE ?: GotchaRepository(
                    context = context.applicationContext,
                    db = GotchaDatabase.getInstance(context.applicationContext),
                ).also { INSTANCE = it }
            }
    }
}
