package com.dorvera.tv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvera.tv.utils.RatingDisplay
import com.google.gson.annotations.SerializedName

/**
 * The raw rating is stored under the column "rating" and read through rating; cachedAt records
 * construction time in milliseconds.
 */
@Entity(tableName = "movies")
data class MovieEntity(
    @PrimaryKey val streamId: Int,
    val name: String,
    val streamIcon: String?,
    @ColumnInfo(name = "rating") @SerializedName("rating") @JvmField internal val rawRating: String?,
    val categoryId: String?,
    val containerExtension: String?,
    val tmdbId: String?,
    val plot: String?,
    val genre: String?,
    val releaseDate: String?,
    val cachedAt: Long = System.currentTimeMillis()
) {
    // The stored value stays raw; callers get the provider rating formatted for display.
    val rating: String? get() = RatingDisplay.formatProviderRating(rawRating)
}
