/*
 * Reads and writes items. Items are joined through their pin to the pin's space, and an item with
 * no pin is "unlinked".
 */
package com.example.gotcha_k3.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemDao {
    /**
     * Each replace rewrites every column of the row that has the same id. A pinId must name an
     * existing pin, because foreign keys are switched on when the database opens.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ItemEntity)

    @Delete
    suspend fun delete(item: ItemEntity)

    @Update
    suspend fun update(item: ItemEntity)

    /**
     * Left joins keep items with no pin, or whose pin has no space, with spaceName and spaceId
     * null. Newest items come first.
     */
    @Query(
        """
        SELECT items.*, spaces.name AS spaceName, spaces.id AS spaceId
        FROM items
        LEFT JOIN pins ON items.pinId = pins.id
        LEFT JOIN spaces ON pins.spaceId = spaces.id
        ORDER BY items.createdAt DESC
        """
    )
    fun observeItemsWithSpace(): Flow<List<ItemWithSpace>>

    @Query("SELECT * FROM items WHERE pinId = :pinId ORDER BY createdAt DESC")
    fun observeItemsForPin(pinId: String): Flow<List<ItemEntity>>

    /**
     * IS NULL is needed here, since pinId = NULL never matches any row.
     */
    @Query("SELECT * FROM items WHERE pinId IS NULL ORDER BY createdAt DESC")
    fun observeUnlinkedItems(): Flow<List<ItemEntity>>

    /**
     * Emits null while no item has this id.
     */
    @Query("SELECT * FROM items WHERE id = :id")
    fun observeItem(id: String): Flow<ItemEntity?>

    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun getItem(id: String): ItemEntity?

    @Query("SELECT * FROM items ORDER BY createdAt ASC")
    suspend fun allItems(): List<ItemEntity>

    /**
     * Passing null unlinks the item. The updatedAt default is read at each call. An unknown itemId
     * changes no row.
     */
    @Query("UPDATE items SET pinId = :pinId, updatedAt = :updatedAt WHERE id = :itemId")
    suspend fun assignToPin(itemId: String, pinId: String?, updatedAt: Long = System.currentTimeMillis())
}
