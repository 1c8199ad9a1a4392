/*
 * Sets up a text view as a focusable PIN-removal toggle that starts in the not-removing state, and
 * reports a pending removal only when the tag is TRUE; a null or any other tag means no.
 */
package com.dorvera.tv.utils;

import android.graphics.Color;
import android.widget.TextView;

import com.dorvera.tv.R;

public final class PinRemovalUi {
    public static final void attach(TextView b) { b.setTag(Boolean.FALSE); b.setText("PIN configurado  ·  Eliminar PIN"); b.setTextColor(Color.parseColor("#EF4444")); b.setBackgroundResource(R.drawable.bg_field_m); b.setPadding(24, 12, 24, 12); b.setClickable(true); b.setFocusable(true); b.setOnClickListener(new PinRemovalClickListener(b)); }
    public static final boolean shouldRemove(TextView b) { Object v = b.getTag(); return Boolean.TRUE.equals(v); }
}
