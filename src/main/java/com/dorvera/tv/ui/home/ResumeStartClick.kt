/*
 * Dialog button handler that relaunches a watch history item through launchResumeContent, passing
 * false instead of true.
 */
package com.dorvera.tv.ui.home

import android.content.DialogInterface
import com.dorvera.tv.data.model.WatchHistoryItem

class ResumeStartClick(
    private val activity: MainActivity,
    private val item: WatchHistoryItem,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.launchResumeContent(item, false)
    }
}
