/*
 * An immutable value holding one category's id, display name and item count.
 */
package com.dorvera.tv.ui.tv

data class TvCatItem(val id: String, val name: String, val count: Int)
