/*
 * Dialog click listener that starts SyncActivity from the held LiveTVActivity for any button,
 * since which is ignored; it does not dismiss the dialog itself.
 */
package com.dorvera.tv.ui.livetv

import android.content.DialogInterface
import android.content.Intent

import com.dorvera.tv.ui.sync.SyncActivity

class LiveTVActivityRefreshConfirmListener(
    private val activity: com.dorvera.tv.ui.livetv.LiveTVActivity
) : android.content.DialogInterface.OnClickListener {

    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        val intent = android.content.Intent(activity, com.dorvera.tv.ui.sync.SyncActivity::class.java)
        activity.startActivity(intent)
    }
}
