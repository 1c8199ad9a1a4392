/*
 * Maps cached live categories to XtreamCategory, keeping id, name and parent, for the mobile list.
 * Without a cacheRepository, nothing is set up.
 */
package com.dorvera.tv.ui.player

import com.dorvera.tv.data.model.XtreamCategory

class LoadChannelCategoriesAction(private val activity: PlayerActivity) {
    suspend operator fun invoke() {
        val repo = activity.cacheRepository ?: return
        val cats = repo.getLiveCategories().map {
            XtreamCategory(it.categoryId, it.categoryName, it.parentId)
        }
        activity.setupMobileCategoryList(cats)
    }
}
