/*
 * Function object that forwards a chosen live category to the activity's selectLiveCategory.
 */
package com.dorvera.tv.ui.player

import com.dorvera.tv.data.model.XtreamCategory

class CategoryClickListener(private val activity: PlayerActivity) : (XtreamCategory) -> Unit {
    override fun invoke(cat: XtreamCategory) = activity.selectLiveCategory(cat)
}
