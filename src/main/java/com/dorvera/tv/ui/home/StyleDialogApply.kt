/*
 * Applies a chosen UI style: it stores the style in the session, updates the shown label, closes
 * the dialog, then calls ClassicMode358.styleChanged.
 */
package com.dorvera.tv.ui.home

import android.content.DialogInterface
import android.widget.TextView
import com.dorvera.tv.utils.ClassicMode358

class StyleDialogApply(
    private val activity: MainActivity,
    private val newStyle: String,
    private val valueLabel: TextView?,
    private val dialog: DialogInterface,
) {

    suspend fun apply() {
        activity.sessionManager.setUiStyle(newStyle)
        // Only "classic" maps to "Clásico"; any other value shows "Moderno".
        valueLabel?.text = if (newStyle == "classic") "Clásico" else "Moderno"
        dialog.dismiss()
        ClassicMode358.styleChanged(activity)
    }
}
