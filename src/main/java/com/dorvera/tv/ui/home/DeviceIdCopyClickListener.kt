/*
 * On each click, reads the device id from DeviceManager and copies it to the clipboard under the
 * label "MAC", with the activity as context.
 */
package com.dorvera.tv.ui.home

import android.view.View
import com.dorvera.tv.utils.ClipboardHelper
import com.dorvera.tv.utils.DeviceManager

class DeviceIdCopyClickListener(
    private val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val act = activity ?: return
        val mac = DeviceManager.getDeviceId(act)
        ClipboardHelper.copyToClipboard(act, "MAC", mac)
    }
}
