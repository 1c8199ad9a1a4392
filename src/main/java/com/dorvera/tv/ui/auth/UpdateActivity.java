/*
 * Hosts the app-update screen and hands nearly every step of the update to UpdateFlow359. onCreate
 * binds the progress and status views and reads "next_class" and "force" from the launching
 * intent. It then opens the update dialog. The resume, activity-result, pause and destroy
 * callbacks are each forwarded to UpdateFlow359. The nested click listeners and poll runnable
 * route dialog buttons and poll ticks back into continueFlow, startDownload and pollDownload.
 * continueFlow is the exit path.
 */
package com.dorvera.tv.ui.auth;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvera.tv.R;
import com.dorvera.tv.utils.AppUpdateManager354;
import com.dorvera.tv.utils.UpdateFlow359;

public class UpdateActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView tvPercent, tvStatus;

    private DownloadManager downloadManager;
    private long downloadId;

    /**
     * Fully qualified name of the activity to open on exit; when it is null, continueFlow falls
     * back to LoginActivity.
     */
    private String nextClass;   // A dónde ir tras validar
    private String apkUrl;      // <-- usaremos SIEMPRE esta URL dura
    /**
     * Copied from the "force" extra; while true, the back button is ignored.
     */
    private boolean forced;

    public final void installDownloaded()
    {
        UpdateFlow359.verify(this);
    }

    public final void installVerifiedDownloaded()
    {
        UpdateFlow359.install(this);
    }

    /**
     * Leaves the update screen: it only finishes when "return_to_existing" is set, otherwise it
     * first starts nextClass (or LoginActivity) and then finishes.
     */
    public final void continueFlow()
    {
        Intent current = getIntent();

        if (current.getBooleanExtra("return_to_existing", false))
        {
            finish();
            return;
        }

        try
        {
            // Class.forName needs a fully qualified name; if the lookup or launch throws, nothing
            // is started but the activity still finishes below.
            Class<?> c = (nextClass != null) ? Class.forName(nextClass) : LoginActivity.class;
            startActivity(new Intent(this, c));
        }
        catch (Exception e)
        {
        }

        finish();
    }

    public final void showUpdateDialog()
    {
        UpdateFlow359.open(this);
    }

    public final void startDownload()
    {
        UpdateFlow359.start(this);
    }

    /**
     * removeCallbacks drops any still-queued posts of this runnable on the handler before resume
     * is called, so no stale tick is left waiting in the queue.
     */
    public final void pollDownload(Handler handler, Runnable runnable)
    {
        handler.removeCallbacks(runnable);
        UpdateFlow359.resume(this);
    }
    private boolean awaitingPermission;
    private boolean installerLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUpdateManager354.onUpdateScreenOpened(this);
        setContentView(R.layout.activity_sync); // layout con ProgressBar (id: progressBar)

        progressBar = findViewById(R.id.progressBar);
        tvPercent   = findViewById(R.id.tvPercent);
        tvStatus    = findViewById(R.id.tvStatus);

        // Extraer datos
        Intent i      = getIntent();
        nextClass     = i.getStringExtra("next_class");
        i.getStringExtra("apk_url"); // ignoramos este valor
        apkUrl = "https://downloads.example/app.apk";                                    // <-- URL DURA
        // A missing "force" extra reads as false, so the screen can be dismissed with back.
        forced        = i.getBooleanExtra("force", false);

        // Runs after nextClass, apkUrl and forced are assigned, so they are already set when the
        // dialog opens.
        showUpdateDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UpdateFlow359.resume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        UpdateFlow359.result(this, requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        // Forwarded before super.onPause, so UpdateFlow359 sees the activity before the framework
        // pauses it.
        UpdateFlow359.paused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Forwarded before super.onDestroy, while the activity has not yet been torn down.
        UpdateFlow359.destroyed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // When forced is true the press is swallowed entirely; the screen can then only be left
        // through continueFlow called from elsewhere.
        if (!forced)
        {
            continueFlow();
        }
    }

    /**
     * Dialog button listener that leaves the screen via continueFlow; the button index is ignored.
     */
    static final class ContinueClick implements DialogInterface.OnClickListener
    {
        private final UpdateActivity activity;

        public ContinueClick(UpdateActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface d, int w)
        {
            activity.continueFlow();
        }
    }

    /**
     * Dialog button listener that starts the download; the button index is ignored.
     */
    static final class DownloadClick implements DialogInterface.OnClickListener
    {
        private final UpdateActivity activity;

        public DownloadClick(UpdateActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface d, int w)
        {
            activity.startDownload();
        }
    }

    /**
     * Passes itself to pollDownload so that method can remove this exact runnable from the
     * handler's queue.
     */
    static final class PollRunnable implements Runnable
    {
        private final UpdateActivity activity;
        private final Handler handler;

        public PollRunnable(UpdateActivity activity, Handler handler)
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
}
