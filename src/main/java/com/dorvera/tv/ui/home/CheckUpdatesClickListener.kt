/*
 * Starts an update check through UpdateChecker on each click, passing the activity and true.
 */
package com.dorvera.tv.ui.home

import android.view.View
import com.dorvera.tv.utils.UpdateChecker

class CheckUpdatesClickListener(
    private val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(v: View) {
        UpdateChecker.checkForUpdates(activity, true)
    }
}
