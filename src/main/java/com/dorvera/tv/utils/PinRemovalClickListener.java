/*
 * Toggles a PIN-removal button between its normal state and a pending-removal state, storing the
 * choice as a Boolean tag that PinRemovalUi.shouldRemove reads; each state sets its own text and
 * color, and marking for removal also shows a short toast.
 */
package com.dorvera.tv.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class PinRemovalClickListener implements View.OnClickListener {
    private final TextView button;
    public PinRemovalClickListener(TextView b){button=b;}
    @Override public void onClick(View ignored) { TextView currentButton = button; if (PinRemovalUi.shouldRemove(currentButton)) { currentButton.setTag(Boolean.FALSE); currentButton.setText("PIN configurado  ·  Eliminar PIN"); currentButton.setTextColor(Color.parseColor("#EF4444")); } else { currentButton.setTag(Boolean.TRUE); currentButton.setText("El PIN se eliminará al guardar  ·  Cancelar"); currentButton.setTextColor(Color.parseColor("#F59E0B")); Toast.makeText(currentButton.getContext(), "El PIN se eliminará cuando guardes los cambios", Toast.LENGTH_SHORT).show(); } }
}
