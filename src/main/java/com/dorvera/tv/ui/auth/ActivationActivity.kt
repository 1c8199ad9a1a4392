/*
 * Shows a device activation code fetched from the repository and waits until that code is
 * activated elsewhere. generateCode requests a code and displays it, then starts a countdown that
 * marks it expired and a coroutine that calls checkCode every five seconds. The polling loop and
 * the lifecycle callbacks share currentCode and the isPolling flag. onStop pauses polling and
 * onStart resumes it if a code exists. Once the code is activated, control passes to
 * MultiPlaylistHelper, and a primary playlist then opens SyncActivity.
 */
package com.dorvera.tv.ui.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorvera.tv.R
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.ui.tv.TvMainActivity
import com.dorvera.tv.utils.ClipboardHelper
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.MultiPlaylistHelper
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActivationActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var repository: AppRepository
    private lateinit var tvCode: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnBack: TextView
    private lateinit var btnRefresh: Button
    private lateinit var progressBar: ProgressBar
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays empty until a code arrives. onStart and the polling loop both treat empty as "nothing
     * to poll".
     */
    private var currentCode: String = ""
    /**
     * The loop reads this flag before and after each wait, so clearing it ends polling within one
     * cycle.
     */
    private var isPolling = false
    /**
     * Kept so startPolling can cancel a previous loop before launching another, which keeps two
     * loops from calling checkCode at once.
     */
    private var pollingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation and layout are both chosen by the same TV check.
        requestedOrientation = if (isTV()) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val layoutRes = if (isTV()) R.layout.activity_activation_tv else R.layout.activity_activation
        setContentView(layoutRes)

        sessionManager = SessionManager(this)
        repository = AppRepository(sessionManager)

        tvCode = findViewById(R.id.tvCode)
        tvTimer = findViewById(R.id.tvTimer)
        tvStatus = findViewById(R.id.tvStatus)
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)
        progressBar = findViewById(R.id.progressBar)

        btnBack.setOnClickListener { finish() }
        btnRefresh.setOnClickListener { generateCode() }

        // The safe calls skip these views when findViewById returns null for the chosen layout.
        val tvMacAddress = findViewById<TextView>(R.id.tvMacAddress)
        tvMacAddress?.text = DeviceManager.getDeviceId(this)

        val btnCopyMac = findViewById<View>(R.id.btnCopyMac)
        btnCopyMac?.setOnClickListener {
            val macAddress = DeviceManager.getDeviceId(this)
            ClipboardHelper.copyToClipboard(this, "MAC", macAddress)
        }

        generateCode()
    }

        /**
         * Chooses the TV or the phone home screen and removes this activity from the back stack.
         */
        private fun goToMain() {
            val intent = Intent(this, if (isTV()) TvMainActivity::class.java else MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        private fun generateCode() {
        // Stops the old polling and countdown first, so an earlier code's loop and timer don't run
        // beside the new one.
        stopPolling()
        countDownTimer?.cancel()
        progressBar.visibility = View.VISIBLE
        tvCode.text = "------"
        tvStatus.text = "Generando código..."

        lifecycleScope.launch {
            val deviceId = DeviceManager.getDeviceId(this@ActivationActivity)
            val deviceName = DeviceManager.getDeviceName()
            val deviceType = DeviceManager.getDeviceType(this@ActivationActivity)
            val result = repository.generateCode(deviceId, deviceName, deviceType)

            if (result is Result.Success) {
                progressBar.visibility = View.GONE
                // A missing code becomes empty, and the polling loop's condition then ends it
                // before its first check.
                val code = result.data.code ?: ""
                currentCode = code
                tvCode.text = code
                tvStatus.text = "Esperando activación desde el panel..."

                val tvMacAddress = findViewById<TextView>(R.id.tvMacAddress)
                tvMacAddress?.text = deviceId

                // Without a server value the code lasts 10 minutes: 10 * 60 * 1000 = 600000 ms.
                val expiresIn = result.data.expiresInMinutes ?: 10
                startCountDown(expiresIn * 60 * 1000L)
                startPolling(deviceId)
            } else if (result is Result.Error) {
                progressBar.visibility = View.GONE
                tvCode.text = "Error"
                tvStatus.text = result.message
            }
        }
    }

    private fun startCountDown(millis: Long) {
        // Ticks once per second. For example, 125000 ms is 125 s, which shows as 02:05.
        countDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val mins = (millisUntilFinished / 1000) / 60
                val secs = (millisUntilFinished / 1000) % 60
                tvTimer.text = String.format("%02d:%02d", mins, secs)
            }
            override fun onFinish() {
                tvTimer.text = "00:00"
                tvStatus.text = "Código expirado. Genera uno nuevo."
                stopPolling()
                btnRefresh.visibility = View.VISIBLE
            }
        }.start()
    }

    private fun startPolling(deviceId: String) {
        isPolling = true
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch {
            while (isPolling && currentCode.isNotEmpty()) {
                // Waits before the first check, so the server is first queried five seconds after
                // the code appears.
                delay(5000)
                // The flag can be cleared during the wait by onStop, expiry or a new code, so it
                // is checked again before the request.
                if (!isPolling) break
                val result = repository.checkCode(currentCode, deviceId)
                if (result is Result.Success) {
                    if (result.data.status == "activated") {
                        stopPolling()
                        tvStatus.text = "¡Activado correctamente!"
                        // Pauses briefly so the success message is visible before navigation.
                        delay(800)
                            
                                        // The "is_second_playlist" extra picks the helper. Only
                                        // the primary path starts SyncActivity and finishes this
                                        // activity here.
                                        val isSecond = intent?.getBooleanExtra("is_second_playlist", false) ?: false
                                        if (isSecond) {
                                            MultiPlaylistHelper.handleSecondPlaylistAuthSuccess(this@ActivationActivity)
                                        } else {
                                            MultiPlaylistHelper.handlePrimaryAuthSuccess(this@ActivationActivity)
                                            startActivity(Intent(this@ActivationActivity, SyncActivity::class.java))
                                            finish()
                                        }
                    }
                    // A server-reported expiry shows the same message and refresh button as the
                    // local countdown's onFinish.
                    if (result.data.status == "expired") {
                        stopPolling()
                        tvStatus.text = "Código expirado. Genera uno nuevo."
                        btnRefresh.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Only clears the flag. The job is not cancelled, so a checkCode call already in flight still
     * completes.
     */
    fun stopPolling() { isPolling = false }
    override fun onDestroy() { super.onDestroy(); stopPolling(); countDownTimer?.cancel() }

    private fun isTV(): Boolean = DeviceManager.isTv(this)
    /**
     * Resumes polling after onStop if a code was already issued and polling is off.
     */
    override fun onStart() { super.onStart(); if (currentCode.isNotEmpty() && !isPolling) startPolling(DeviceManager.getDeviceId(this)) }
    /**
     * Polling pauses while the activity is not visible, but the countdown keeps running.
     */
    override fun onStop() { stopPolling(); super.onStop() }
}
