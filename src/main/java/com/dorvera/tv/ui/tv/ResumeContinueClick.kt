/*
 * Dialog button listener that sends its history item to launchResumeContent with true;
 * ResumeStartClick passes false.
 */
package com.dorvera.tv.ui.tv

import android.content.DialogInterface

import com.dorvera.tv.data.model.WatchHistoryItem

internal class ResumeContinueClick(
    private val activity: TvMainActivity,
    private val item: WatchHistoryItem
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = activity.launchResumeContent(item, true)
}
