/*
 * Defines the Room database and its two DAOs. One table holds the paired screen; the other holds
 * the last fetched playlist in server order, which is read back when the server cannot be reached.
 * getDatabase returns one shared instance per process, built on the first call.
 */
package com.caltavia.tab.portrait.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

@Dao
interface ScreenDao {
    /**
     * Returns whichever row comes first, or null on an empty table; because insert uses REPLACE,
     * saving a screen with the same id overwrites it.
     */
    @Query("SELECT * FROM screens LIMIT 1")
    fun getScreen(): Screen?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(screen: Screen)
}

@Dao
interface PlaylistItemDao {
    @Query("SELECT * FROM playlist_items ORDER BY position")
    fun getAll(): List<PlaylistItemUI>

    @Query("DELETE FROM playlist_items")
    fun deleteAll()

    @Insert
    fun insertAll(items: List<PlaylistItemUI>)
}

@Database(entities = [Screen::class, PlaylistItemUI::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun screenDao(): ScreenDao
    abstract fun playlistItemDao(): PlaylistItemDao

    companion object {
        private var instance: AppDatabase? = null

        @Synchronized
        fun getDatabase(context: Context): AppDatabase = instance
            ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "portrait.db").build()
                .also { instance = it }
    }
}
