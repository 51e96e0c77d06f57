/*
 * Defines the Room tables for spaces, PINs and items. PIN rows point to their space through
 * spaceId, and item rows to their PIN through pinId. Items keep thumbnail bytes inline. Because
 * of that, ItemEntity replaces the data-class equality and hashing with content-based versions built on the nullable
 * byte-array helper, so two instances read from the same row compare equal.
 */
package com.example.gotcha_k3.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Room entities. Deleting a Space removes its PINs (SQLite-native FK cascade); items at a
 * removed PIN stay, with pinId set to null.
 */

fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean = when {
    // Two nulls count as equal, but a null against any array, even an empty one, is unequal.
    this == null && other == null -> true
    this == null || other == null -> false
    else -> this.contentEquals(other)
}

/**
 * Each default is evaluated when the object is constructed, so createdAt holds the wall-clock
 * millis at construction time, not at insert time.
 */
@Entity(tableName = "spaces")
data class SpaceEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "category") val category: String = "",
    @ColumnInfo(name = "tags") val tags: List<String> = emptyList(),
    @ColumnInfo(name = "coverImagePath") val coverImagePath: String? = null,
    @ColumnInfo(name = "thumbnailData") val thumbnailData: ByteArray? = null,
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updatedAt") val updatedAt: Long = System.currentTimeMillis(),
)

/**
 * Indexing spaceId lets the cascading delete and per-space lookups find child rows without
 * scanning the whole table.
 */
@Entity(
    tableName = "pins",
    foreignKeys = [ForeignKey(
        entity = SpaceEntity::class,
        parentColumns = ["id"],
        childColumns = ["spaceId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("spaceId")],
)
data class PinEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "spaceId") val spaceId: String,
    @ColumnInfo(name = "name") val name: String = "",
    @ColumnInfo(name = "coordinateX") val coordinateX: Double,
    @ColumnInfo(name = "coordinateY") val coordinateY: Double,
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updatedAt") val updatedAt: Long = System.currentTimeMillis(),
)

@Entity(
    tableName = "items",
    foreignKeys = [ForeignKey(
        entity = PinEntity::class,
        parentColumns = ["id"],
        childColumns = ["pinId"],
        onDelete = ForeignKey.SET_NULL,
    )],
    indices = [Index("pinId")],
)
data class ItemEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "pinId") val pinId: String? = null,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "itemImagePath") val itemImagePath: String? = null,
    @ColumnInfo(name = "thumbnailData") val thumbnailData: ByteArray? = null,
    @ColumnInfo(name = "aiDescription") val aiDescription: String = "",
    @ColumnInfo(name = "tags") val tags: List<String> = emptyList(),
    @ColumnInfo(name = "notes") val notes: String = "",
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updatedAt") val updatedAt: Long = System.currentTimeMillis(),
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemEntity) return false
        // All ten fields take part. The byte array goes through contentEqualsNullable, so
        // copies holding separate but identical arrays still compare equal.
        return id == other.id && pinId == other.pinId && name == other.name &&
            itemImagePath == other.itemImagePath &&
            thumbnailData.contentEqualsNullable(other.thumbnailData) &&
            aiDescription == other.aiDescription && tags == other.tags && notes == other.notes &&
            createdAt == other.createdAt && updatedAt == other.updatedAt
    }
    // Mirrors equals field by field with the 31-multiplier scheme. Arrays use contentHashCode so
    // equal contents hash alike, and every null field contributes 0.
    override fun hashCode(): Int {
        var r = id.hashCode()
        r = 31 * r + (pinId?.hashCode() ?: 0)
        r = 31 * r + name.hashCode()
        r = 31 * r + (itemImagePath?.hashCode() ?: 0)
        r = 31 * r + (thumbnailData?.contentHashCode() ?: 0)
        r = 31 * r + aiDescription.hashCode()
        r = 31 * r + tags.hashCode()
        r = 31 * r + notes.hashCode()
        r = 31 * r + createdAt.hashCode()
        r = 31 * r + updatedAt.hashCode()
        return r
    }
}
