/*
 * Holds a titled, typed row of content and runs the parental filter every time items is read. The
 * unfiltered list is kept for equality, hashing, copy, destructuring and toString. These
 * data-class-style members are written by hand so that each of them sees the raw list.
 */
package com.dorvera.tv.ui.tv

import com.dorvera.tv.utils.ParentalFilterHelper

// Linha de conteúdo; [items] devolve a lista com o filtro parental aplicado
class TvContentRow(
    val title: String,
    val type: TvRowType,
    items: List<Any>
) {
    private val rawItems: List<Any> = items

    /**
     * The filter runs again on every read, with null as the first argument to filterContentList.
     */
    val items: List<Any>
        get() = ParentalFilterHelper.filterContentList(null, rawItems)

    operator fun component1(): String = title

    operator fun component2(): TvRowType = type

    /**
     * Destructuring yields the unfiltered list, unlike items.
     */
    operator fun component3(): List<Any> = rawItems

    /**
     * The copy receives the raw list, so its own items getter filters it afresh.
     */
    fun copy(
        title: String = this.title,
        type: TvRowType = this.type,
        items: List<Any> = this.rawItems
    ): TvContentRow = TvContentRow(title, type, items)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TvContentRow) return false
        if (title != other.title) return false
        if (type != other.type) return false
        if (rawItems != other.rawItems) return false
        return true
    }

    /**
     * This hash combines the same three fields that equals compares, using the 31 multiplier.
     */
    override fun hashCode(): Int =
        (title.hashCode() * 31 + type.hashCode()) * 31 + rawItems.hashCode()

    override fun toString(): String =
        "TvContentRow(title=$title, type=$type, items=$rawItems)"
}
