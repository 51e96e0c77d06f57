/*
 * Stores a list of strings, such as the tags of a space or an item, in one TEXT column as a JSON
 * array, and reads it back.
 */
package com.example.gotcha_k3.data.db

import androidx.room.TypeConverter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class StringListConverter {
    private val serializer = ListSerializer(String.serializer())

    @TypeConverter
    fun fromList(list: List<String>): String = Json.encodeToString(serializer, list)

    @TypeConverter
    fun toList(value: String): List<String> = Json.decodeFromString(serializer, value)
}
