package com.caltavia.tab.portrait.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A playlist item, also the saved playlist's row; duration in seconds. */
@Entity(tableName = "playlist_items")
data class PlaylistItemUI(
    @PrimaryKey val id: Int,
    val title: String,
    val mediaType: String,
    val contentUrl: String,
    val duration: Int,
    // The cached file; null streams contentUrl.
    val localPath: String? = null,
    // The server's order.
    val position: Int = 0
)

@Entity(tableName = "screens")
data class Screen(
    @PrimaryKey val id: Int,
    val name: String
)
