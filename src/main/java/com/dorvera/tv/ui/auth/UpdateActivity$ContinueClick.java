package com.dorvera.tv.ui.auth;

import android.content.DialogInterface;

/**
 * Dialog button that leaves the update screen through continueFlow; dialog and button index are
 * unused.
 */
final class UpdateActivity$ContinueClick implements DialogInterface.OnClickListener
    {
        private final UpdateActivity activity;

        public UpdateActivity$ContinueClick(UpdateActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface d, int w)
        {
            activity.continueFlow();
        }
    }
