package com.velriro.db

import androidx.room.TypeConverter
import com.google.gson.Gson

/** Room stores a [SongSnapshot] as its JSON text. */
class Converters {
    private val gson = Gson()

    @TypeConverter
    fun snapshotToJson(snapshot: SongSnapshot): String = gson.toJson(snapshot)

    @TypeConverter
    fun jsonToSnapshot(json: String): SongSnapshot = gson.fromJson(json, SongSnapshot::class.java)
}
