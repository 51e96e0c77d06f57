/*
 * Defines the Room tables for spaces, PINs and items. PIN and item rows point to their space
 * through spaceId. Items keep photo and thumbnail bytes inline. Because of that, ItemEntity
 * replaces the data-class equality and hashing with content-based versions built on the nullable
 * byte-array helper, so two instances read from the same row compare equal.
 */
package com.example.gotcha_k3.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room entities. Deleting a Space removes its PINs + Items
 * (SQLite-native FK cascade).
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
    @PrimaryKey val id: String,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "systemImage") val systemImage: String = "folder",
    @ColumnInfo(name = "orderIndex") val orderIndex: Int = 0,
    @ColumnInfo(name = "isHidden") val isHidden: Boolean = false,
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "previousOrderIndex") val previousOrderIndex: Int? = null,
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
    @PrimaryKey val id: String,
    @ColumnInfo(name = "spaceId") val spaceId: String,
    @ColumnInfo(name = "digits") val digits: Int,
    @ColumnInfo(name = "hint") val hint: String = "",
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),
)

@Entity(
    tableName = "items",
    foreignKeys = [ForeignKey(
        entity = SpaceEntity::class,
        parentColumns = ["id"],
        childColumns = ["spaceId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("spaceId")],
)
data class ItemEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "spaceId") val spaceId: String,
    @ColumnInfo(name = "kind") val kind: String,
    @ColumnInfo(name = "note") val note: String = "",
    @ColumnInfo(name = "photoBlob") val photoBlob: ByteArray? = null,
    @ColumnInfo(name = "photoThumb") val photoThumb: ByteArray? = null,
    @ColumnInfo(name = "videoPath") val videoPath: String? = null,
    @ColumnInfo(name = "videoThumb") val videoThumb: ByteArray? = null,
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "originSpaceId") val originSpaceId: String? = null,
    @ColumnInfo(name = "originItemId") val originItemId: String? = null,
    @ColumnInfo(name = "originPosition") val originPosition: Int? = null,
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemEntity) return false
        // All twelve fields take part. The three byte arrays go through contentEqualsNullable, so
        // copies holding separate but identical arrays still compare equal.
        return id == other.id && spaceId == other.spaceId && kind == other.kind &&
            note == other.note && photoBlob.contentEqualsNullable(other.photoBlob) &&
            photoThumb.contentEqualsNullable(other.photoThumb) && videoPath == other.videoPath &&
            videoThumb.contentEqualsNullable(other.videoThumb) &&
            createdAt == other.createdAt && originSpaceId == other.originSpaceId &&
            originItemId == other.originItemId && originPosition == other.originPosition
    }
    // Mirrors equals field by field with the 31-multiplier scheme. Arrays use contentHashCode so
    // equal contents hash alike, and every null field contributes 0.
    override fun hashCode(): Int {
        var r = id.hashCode()
        r = 31 * r + spaceId.hashCode()
        r = 31 * r + kind.hashCode()
        r = 31 * r + note.hashCode()
        r = 31 * r + (photoBlob?.contentHashCode() ?: 0)
        r = 31 * r + (photoThumb?.contentHashCode() ?: 0)
        r = 31 * r + (videoPath?.hashCode() ?: 0)
        r = 31 * r + (videoThumb?.contentHashCode() ?: 0)
        r = 31 * r + createdAt.hashCode()
        r = 31 * r + (originSpaceId?.hashCode() ?: 0)
        r = 31 * r + (originItemId?.hashCode() ?: 0)
        // The Int value itself serves as its hash.
        r = 31 * r + (originPosition ?: 0)
        return r
    }
}
