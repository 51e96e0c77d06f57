/*
 * Declares the Room database over the three entity tables and hands out one shared instance
 * through double-checked locking in getInstance.
 */
package com.example.gotcha_k3.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [SpaceEntity::class, PinEntity::class, ItemEntity::class],
    version = 2,
    exportSchema = false,
)
@TypeConverters(StringListConverter::class)
abstract class GotchaDatabase : RoomDatabase() {
    abstract fun spaceDao(): SpaceDao
    abstract fun pinDao(): PinDao
    abstract fun itemDao(): ItemDao

    companion object {
        @Volatile private var INSTANCE: GotchaDatabase? = null

        fun getInstance(context: Context): GotchaDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building separate databases, and applicationContext keeps the singleton from
                // holding a shorter-lived context. A database still at schema version 1 has no
                // migration to version 2, so it is dropped and created afresh.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    GotchaDatabase::class.java, "gotcha.db",
                ).fallbackToDestructiveMigrationFrom(true, 1).build().also { INSTANCE = it }
            }
    }
}
