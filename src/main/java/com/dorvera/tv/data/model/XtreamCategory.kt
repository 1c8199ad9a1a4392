/*
 * Category whose snake_case keys Gson maps; the constructor defaults parentId to 0.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String,
    @SerializedName("parent_id") val parentId: Int = 0
)
