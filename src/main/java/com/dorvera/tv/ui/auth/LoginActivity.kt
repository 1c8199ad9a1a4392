/*
 * Signs a user in with a username and password, then sends them on to the next screen. onCreate
 * picks a TV or phone layout, binds the views, and applies branding and the accent color stored in
 * SessionManager. A tap on the login button runs doLogin, which checks the fields, locks the form
 * and calls AppRepository.login in a coroutine with this device's details. On success, the
 * is_second_playlist extra on the launching intent decides whether MultiPlaylistHelper handles a
 * second playlist or the primary flow continues to SplashActivity. The same extra is passed on to
 * ActivationActivity.
 */
package com.dorvera.tv.ui.auth

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorvera.tv.R
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.LoginKeyboard359
import com.dorvera.tv.utils.MultiPlaylistHelper
import com.dorvera.tv.utils.SessionManager

import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var repository: AppRepository
    private lateinit var sessionManager: SessionManager

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnActivate: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView

    /**
     * Default accent color, kept when the session's color string can't be parsed. It tints the
     * login button, the activate link and the spinner.
     */
    private var primaryColor = 0xFF2563EB.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forzar orientación según dispositivo
        requestedOrientation = if (isTV())
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Both layouts must supply the ids bound below. The eye toggle, tvAppName and ivLogo are
        // looked up null-tolerantly, so a layout may leave them out.
        setContentView(if (isTV()) R.layout.activity_login_tv else R.layout.activity_login)

        sessionManager = SessionManager(this)
        // sessionManager has to exist before this line and before the color parse, loadBranding
        // and applyPrimaryColor, since all of them read from it.
        repository = AppRepository(sessionManager)

        try {
            // parseColor throws on unrecognized strings. The empty catch then keeps the default
            // color.
            primaryColor = Color.parseColor(sessionManager.primaryColor)
        } catch (_: Exception) {}

        etUsername  = findViewById(R.id.etUsername)
        etPassword  = findViewById(R.id.etPassword)
        btnLogin    = findViewById(R.id.btnLogin)
        btnActivate = findViewById(R.id.btnActivate)
        progressBar = findViewById(R.id.progressBar)
        tvError     = findViewById(R.id.tvError)

        // ── Ojo para mostrar/ocultar contraseña ──
        val btnEye = findViewById<ImageView>(R.id.btnTogglePassword)
        btnEye?.setOnClickListener {
            // Only an exact 145 counts as visible. Any other inputType, including the layout's
            // initial one, is treated as hidden, so the first tap reveals the password.
            val isVisible = etPassword.inputType == 145 // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            if (isVisible) {
                etPassword.inputType = 129
                btnEye.setImageResource(R.drawable.ic_eye)
            } else {
                etPassword.inputType = 145
                btnEye.setImageResource(R.drawable.ic_eye_off)
            }
            // Moves the cursor to the end of the text after the type change. Resetting the
            // typeface keeps the font the same in both modes, because password input types can
            // switch to a monospace font.
            etPassword.setSelection(etPassword.text.length)
            etPassword.typeface = android.graphics.Typeface.DEFAULT
        }

        btnLogin.setOnClickListener { doLogin() }
        // Passes on the launching intent's is_second_playlist flag, defaulting to false, so
        // activation follows the same playlist context as this login.
        btnActivate.setOnClickListener {
            val intent = Intent(this, ActivationActivity::class.java)
            getIntent()?.let {
                intent.putExtra("is_second_playlist", it.getBooleanExtra("is_second_playlist", false))
            }
            startActivity(intent)
        }

        loadBranding()
        applyPrimaryColor()

        // Installed last, after every view is bound and styled.
        LoginKeyboard359.install(this)
    }
    

    private fun applyPrimaryColor() {
        val isTV = isTV()
        // En TV el botón mantiene el estilo del tema
        if (!isTV) {
            val bg = GradientDrawable().apply {
                shape  = GradientDrawable.RECTANGLE
                // Converts 12 dp to pixels, for example 24 px at density 2.0.
                cornerRadius = 12 * resources.displayMetrics.density
                setColor(primaryColor)
            }
            btnLogin.background = bg
            btnActivate.setTextColor(primaryColor)
        }
        progressBar.indeterminateTintList = android.content.res.ColorStateList.valueOf(primaryColor)
    }

    private fun loadBranding() {
        val logoUrl = sessionManager.logoUrl
        val appName = sessionManager.appName

        // ── Nombre de la app (siempre se actualiza, TV y mobile) ──
        findViewById<TextView>(R.id.tvAppName)?.text = appName

        // Returns early when the layout has no logo view. The app name has already been set.
        val ivLogo = findViewById<ImageView?>(R.id.ivLogo) ?: return

        if (isTV()) {
            // En TV cargar el logo desde res/drawable
            val resId = resources.getIdentifier("logo_app_tv_premium", "drawable", packageName)
            ivLogo.setImageResource(if (resId != 0) resId else R.mipmap.ic_launcher)
            return
        }

        // En móvil cargar desde URL del backend
        if (logoUrl.isNotEmpty()) {
            Glide.with(this)
                .load(logoUrl)
                .apply(RequestOptions().transform(RoundedCorners(20)))
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(ivLogo)
        } else {
            ivLogo.setImageResource(R.mipmap.ic_launcher)
        }
    }

    private fun doLogin() {
        // Both fields are trimmed. Input made only of spaces is rejected as empty, and a password
        // with outer spaces is sent without them.
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            showError("Ingresa tu usuario y contraseña")
            return
        }

        // Locking the form while the coroutine runs stops a second submit. lifecycleScope cancels
        // the request if the activity is destroyed.
        setLoading(true)
        tvError.visibility = View.GONE

        lifecycleScope.launch {
            val deviceId = DeviceManager.getDeviceId(this@LoginActivity)
            val deviceName = DeviceManager.getDeviceName()
            val deviceType = DeviceManager.getDeviceType(this@LoginActivity)

            val result = repository.login(
                username,
                password,
                "",
                deviceId,
                deviceName,
                deviceType
            )

            when (result) {
                is Result.Success -> {
                    setLoading(false)
                    
                    // Verificar si es segunda playlist
                    val isSecondPlaylist = intent?.getBooleanExtra("is_second_playlist", false) ?: false
                    if (isSecondPlaylist) {
                        // Delegar toda la lógica al helper centralizado
                        MultiPlaylistHelper.handleSecondPlaylistAuthSuccess(this@LoginActivity)
                    } else {
                        MultiPlaylistHelper.handlePrimaryAuthSuccess(this@LoginActivity)
                        val intent = Intent(this@LoginActivity, SplashActivity::class.java)
                        startActivity(intent)
                        // finish removes the login screen from the back stack, so Back can't
                        // return to it after a successful primary login.
                        finish()
                    }
                }
                is Result.Error -> {
                    setLoading(false)
                    showError(result.message)
                }
                else -> setLoading(false)
            }
        }
    }

    /**
     * btnActivate stays enabled while loading, so activation can still be opened during a request.
     */
    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled     = !loading
        etUsername.isEnabled   = !loading
        etPassword.isEnabled   = !loading
    }

    private fun showError(msg: String) {
        tvError.text       = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * Used by onCreate, applyPrimaryColor and loadBranding, so all three follow the same device
     * check.
     */
    private fun isTV(): Boolean = DeviceManager.isTv(this)
}
