package com.dorvera.tv.ui.auth;

import android.os.Handler;

/**
 * Poll step posted on the handler; passes itself so pollDownload can remove its pending copies.
 */
final class UpdateActivity$PollRunnable implements Runnable
    {
        private final UpdateActivity activity;
        private final Handler handler;

        public UpdateActivity$PollRunnable(UpdateActivity activity, Handler handler)
        {
            this.activity = activity;
            this.handler = handler;
        }

        @Override
        public void run()
        {
            activity.pollDownload(handler, this);
        }
    }
