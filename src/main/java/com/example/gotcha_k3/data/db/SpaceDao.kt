/*
 * Reads and writes spaces. The item count of a space counts the items placed at its pins.
 */
package com.example.gotcha_k3.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SpaceDao {
    /**
     * Inserts, or updates an existing id in place. Since the row is not deleted, the cascade to
     * its pins does not fire.
     */
    @Upsert
    suspend fun upsert(space: SpaceEntity)

    @Update
    suspend fun update(space: SpaceEntity)

    /**
     * Deleting a space also deletes its pins, which unlinks their items.
     */
    @Delete
    suspend fun delete(space: SpaceEntity)

    /**
     * The inner join counts only items placed at this space's pins. For example, pins holding 3
     * and 0 items give 3. Newest spaces come first.
     */
    @Query(
        """
        SELECT spaces.*,
            (SELECT COUNT(*) FROM items INNER JOIN pins ON items.pinId = pins.id
             WHERE pins.spaceId = spaces.id) AS itemCount
        FROM spaces
        ORDER BY spaces.createdAt DESC
        """
    )
    fun observeSpacesWithCount(): Flow<List<SpaceWithCount>>

    @Query("SELECT * FROM spaces WHERE id = :id")
    fun observeSpace(id: String): Flow<SpaceEntity?>

    @Query("SELECT * FROM spaces WHERE id = :id")
    suspend fun getSpace(id: String): SpaceEntity?

    @Query("SELECT * FROM spaces ORDER BY createdAt ASC")
    suspend fun allSpaces(): List<SpaceEntity>
}
