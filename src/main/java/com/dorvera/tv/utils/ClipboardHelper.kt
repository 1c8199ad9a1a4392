/*
 * Places plain text on the system clipboard and shows a short confirmation toast. A null context
 * or text makes the call do nothing, and any thrown error is swallowed.
 */
package com.dorvera.tv.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

object ClipboardHelper {
    
    /**
     * Copiar texto al portapapeles
     */
    @JvmStatic
    fun copyToClipboard(context: Context?, label: String?, text: String?) {
        if (context == null || text == null) return
        
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard != null) {
                // A null label falls back to "MAC", so the clip always carries a description.
                val safeLabel = label ?: "MAC"
                val clip = ClipData.newPlainText(safeLabel, text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "Dirección MAC copiada", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Throwable) {
            // Silenciar error
        }
    }
}
