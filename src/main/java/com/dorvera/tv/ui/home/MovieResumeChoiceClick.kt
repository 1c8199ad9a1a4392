/*
 * Dialog button handler that starts a prepared intent. When the start-from-beginning choice was
 * made, it first sets the intent's resume_seconds extra to 0; otherwise the extra is left as it
 * is.
 */
package com.dorvera.tv.ui.home

import android.content.DialogInterface
import android.content.Intent

class MovieResumeChoiceClick(
    private val activity: MainActivity,
    private val intent: Intent,
    private val startFromBeginning: Boolean,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (startFromBeginning) {
            intent.putExtra("resume_seconds", 0)
        }
        activity.startActivity(intent)
    }
}
