/*
 * Shows a confirmation dialog before leaving the app. The negative button has no listener and only
 * dismisses the dialog, while the positive button closes the activity together with the activities
 * below it that share its task affinity.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class AppExitDialogs {

    public static void show(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("¿Salir de la aplicación?");
        builder.setMessage("La reproducción se detendrá y la aplicación se cerrará de forma segura.");
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Salir", new ExitClick(activity));

        builder.show();
    }

    public static final class ExitClick implements DialogInterface.OnClickListener {

        private final Activity activity;

        public ExitClick(Activity activity) {
            this.activity = activity;
        }

        /**
         * Dismisses the dialog before finishAffinity, which finishes this activity and every
         * activity beneath it in the current task that shares its affinity.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
            activity.finishAffinity();
        }
    }
}
