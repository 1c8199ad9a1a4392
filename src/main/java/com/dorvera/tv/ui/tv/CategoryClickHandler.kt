/*
 * Turns a category click into a function value that passes the category to the activity's
 * live-category selection.
 */
package com.dorvera.tv.ui.tv

import com.dorvera.tv.data.model.XtreamCategory

internal class CategoryClickHandler(
    private val activity: TvPlayerActivity,
) : (XtreamCategory) -> Unit {
    override fun invoke(category: XtreamCategory) {
        activity.selectLiveCategory(category)
    }
}
