/*
 * Holds a series row for the Room table "series", keeping the provider's rating string unchanged
 * and formatting it only when read through the rating property. The class is written by hand
 * rather than as a data class, but its componentN, copy, equals, hashCode and toString still
 * behave like data-class members. All of them work on rawRating, so destructuring, copies,
 * comparisons and logs see the stored value, not the formatted one.
 */
package com.dorvera.tv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvera.tv.utils.RatingDisplay
import com.google.gson.annotations.SerializedName

/**
 * Room maps each constructor parameter to a column; rawRating is stored under "rating", and Gson
 * reads it from the JSON key "rating".
 */
@Entity(tableName = "series")
class SeriesEntity(
    @PrimaryKey val seriesId: Int,
    val name: String,
    val cover: String?,
    val plot: String?,
    val genre: String?,
    /** Rating tal como lo entrega el proveedor. */
    @ColumnInfo(name = "rating") @SerializedName("rating") @JvmField internal val rawRating: String?,
    val categoryId: String?,
    val tmdbId: String?,
    val lastModified: Long = 0,
    val cachedAt: Long = System.currentTimeMillis()
) {
    /** Rating formateado para mostrar. */
    val rating: String?
        get() = RatingDisplay.formatProviderRating(rawRating)

    operator fun component1(): Int = seriesId

    operator fun component2(): String = name

    operator fun component3(): String? = cover

    operator fun component4(): String? = plot

    operator fun component5(): String? = genre

    /**
     * Returns rawRating rather than the formatted rating, so destructuring yields the provider's
     * original string.
     */
    operator fun component6(): String? = rawRating

    operator fun component7(): String? = categoryId

    operator fun component8(): String? = tmdbId

    operator fun component9(): Long = lastModified

    operator fun component10(): Long = cachedAt

    /**
     * The rating parameter takes and defaults to the raw value; passing the formatted rating here
     * would write formatted text into the column.
     */
    fun copy(
        seriesId: Int = this.seriesId,
        name: String = this.name,
        cover: String? = this.cover,
        plot: String? = this.plot,
        genre: String? = this.genre,
        rating: String? = this.rawRating,
        categoryId: String? = this.categoryId,
        tmdbId: String? = this.tmdbId,
        lastModified: Long = this.lastModified,
        cachedAt: Long = this.cachedAt
    ): SeriesEntity =
        SeriesEntity(seriesId, name, cover, plot, genre, rating, categoryId, tmdbId, lastModified, cachedAt)

    /**
     * Compares all ten stored fields, including cachedAt, so two rows with identical content but
     * fetched at different times are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SeriesEntity) return false
        return seriesId == other.seriesId &&
            name == other.name &&
            cover == other.cover &&
            plot == other.plot &&
            genre == other.genre &&
            rawRating == other.rawRating &&
            categoryId == other.categoryId &&
            tmdbId == other.tmdbId &&
            lastModified == other.lastModified &&
            cachedAt == other.cachedAt
    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, and null fields count as 0,
     * so equal objects always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = seriesId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (cover?.hashCode() ?: 0)
        result = 31 * result + (plot?.hashCode() ?: 0)
        result = 31 * result + (genre?.hashCode() ?: 0)
        result = 31 * result + (rawRating?.hashCode() ?: 0)
        result = 31 * result + (categoryId?.hashCode() ?: 0)
        result = 31 * result + (tmdbId?.hashCode() ?: 0)
        result = 31 * result + lastModified.hashCode()
        result = 31 * result + cachedAt.hashCode()
        return result
    }

    /**
     * Labels the raw value as rating, matching the column name rather than the formatted getter.
     */
    override fun toString(): String =
        "SeriesEntity(seriesId=$seriesId, name=$name, cover=$cover, plot=$plot, genre=$genre, " +
            "rating=$rawRating, categoryId=$categoryId, tmdbId=$tmdbId, lastModified=$lastModified, " +
            "cachedAt=$cachedAt)"
}
