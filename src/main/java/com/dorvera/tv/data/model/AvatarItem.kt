/*
 * Plain value holding one avatar's numeric id, name and image URL.
 */
package com.dorvera.tv.data.model

data class AvatarItem(
    val id: Int,
    val name: String,
    val url: String
)
