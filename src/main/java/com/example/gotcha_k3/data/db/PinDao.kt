/*
 * Reads and writes the pins of a space. Each pin row of a space comes with its item count and the
 * thumbnail of its most recently created item.
 */
package com.example.gotcha_k3.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PinDao {
    /**
     * Inserts the pin, and if the id already exists, updates that row in place. Because the row is
     * not deleted, items keep their pinId.
     */
    @Upsert
    suspend fun upsert(pin: PinEntity)

    @Update
    suspend fun update(pin: PinEntity)

    /**
     * The delete sets pinId to null in this pin's items, so they become unlinked rather than
     * deleted.
     */
    @Delete
    suspend fun delete(pin: PinEntity)

    /**
     * For example, a pin whose items were created at 100 and 200 gets itemCount 2 and the 200
     * item's thumbnail, even if that thumbnail is null. A pin with no items gets 0 and null.
     */
    @Query(
        """
        SELECT pins.*,
            (SELECT COUNT(*) FROM items WHERE items.pinId = pins.id) AS itemCount,
            (SELECT items.thumbnailData FROM items WHERE items.pinId = pins.id
             ORDER BY items.createdAt DESC LIMIT 1) AS latestThumb
        FROM pins
        WHERE pins.spaceId = :spaceId
        ORDER BY pins.createdAt ASC
        """
    )
    /**
     * Re-emits when the pins or items tables change.
     */
    fun observePinsWithMeta(spaceId: String): Flow<List<PinWithMeta>>

    @Query("SELECT * FROM pins WHERE id = :id")
    fun observePin(id: String): Flow<PinEntity?>

    /**
     * Emits 0 for a space with no pins.
     */
    @Query("SELECT COUNT(*) FROM pins WHERE spaceId = :spaceId")
    fun observePinCount(spaceId: String): Flow<Int>

    @Query("SELECT * FROM pins WHERE id = :id")
    suspend fun getPin(id: String): PinEntity?

    @Query("SELECT * FROM pins WHERE spaceId = :spaceId ORDER BY createdAt ASC")
    suspend fun getPinsBySpaceId(spaceId: String): List<PinEntity>

    @Query("SELECT * FROM pins ORDER BY createdAt ASC")
    suspend fun allPins(): List<PinEntity>
}
