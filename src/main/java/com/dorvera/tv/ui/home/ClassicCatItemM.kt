package com.dorvera.tv.ui.home

/**
 * The id is the key for selection and for stable item ids. A count of zero or less shows no count
 * text.
 */
data class ClassicCatItemM(val id: String, val name: String, val count: Int)
