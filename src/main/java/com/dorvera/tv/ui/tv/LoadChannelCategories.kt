/*
 * Reads cached live categories, copies each stored row's id, name and parent into an
 * XtreamCategory, and hands the list to the side category list.
 */
package com.dorvera.tv.ui.tv

import com.dorvera.tv.data.model.XtreamCategory

internal suspend fun TvPlayerActivity.loadChannelCategories() {
    val entities = cacheRepository.getLiveCategories()
    val categories = entities.map {
        XtreamCategory(
            categoryId = it.categoryId,
            categoryName = it.categoryName,
            parentId = it.parentId,
        )
    }
    setupSideCategoryList(categories)
}
