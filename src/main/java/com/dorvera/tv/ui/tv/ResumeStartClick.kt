/*
 * Dialog button listener that sends its history item to launchResumeContent with false;
 * ResumeContinueClick passes true.
 */
package com.dorvera.tv.ui.tv

import android.content.DialogInterface

import com.dorvera.tv.data.model.WatchHistoryItem

internal class ResumeStartClick(
    private val activity: TvMainActivity,
    private val item: WatchHistoryItem
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = activity.launchResumeContent(item, false)
}
