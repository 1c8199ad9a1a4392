package com.dorvera.tv.ui.auth;

import android.content.DialogInterface;

/**
 * Dialog button that begins the download through startDownload; dialog and button index are
 * unused.
 */
final class UpdateActivity$DownloadClick implements DialogInterface.OnClickListener
    {
        private final UpdateActivity activity;

        public UpdateActivity$DownloadClick(UpdateActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface d, int w)
        {
            activity.startDownload();
        }
    }
