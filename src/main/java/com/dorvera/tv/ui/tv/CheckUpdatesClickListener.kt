/*
 * Handles a click by calling UpdateChecker.checkForUpdates with the account screen's activity and
 * true.
 */
package com.dorvera.tv.ui.tv

import android.view.View
import com.dorvera.tv.utils.UpdateChecker

class CheckUpdatesClickListener(private val fragment: TvAccountFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.activity?.let { UpdateChecker.checkForUpdates(it, true) }
    }
}
