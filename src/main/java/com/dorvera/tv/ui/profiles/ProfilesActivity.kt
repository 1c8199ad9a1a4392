/*
 * Lets the user pick one of the account's profiles, reloading the list from the repository on
 * every resume and either entering the chosen profile or opening the profile editor. Taps and long
 * presses both pass through an optional PIN dialog. pendingEdit is set before that dialog opens,
 * and the dialog's success branch reads it to choose between editing and entering. Entering saves
 * the active profile, kids mode and the chosen flag, each inside its own try block, then opens the
 * home screen and finishes.
 */
package com.dorvera.tv.ui.profiles

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.model.ProfileItem
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.AppExitDialogs
import com.dorvera.tv.utils.Offline356
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.SeasonalTheme360
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.launch

class ProfilesActivity : AppCompatActivity() {

    /**
     * Public and lateinit; enterWith checks isInitialized and builds a new SessionManager if this
     * was never assigned.
     */
    lateinit var sessionManager: SessionManager
    lateinit var repository: AppRepository

    private lateinit var rv: RecyclerView
    private lateinit var loading: ProgressBar
    private lateinit var subtitle: TextView
    /**
     * Assigned in onCreate before any use; the span lookup below relies on that through the
     * non-null assertion.
     */
    private var adapter: ProfileSelectAdapter? = null
    private var profiles: List<ProfileItem> = emptyList()

    // Decides whether a verified PIN opens the editor or enters the profile.
    @get:JvmName("isPendingEdit")
    var pendingEdit: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Offline356.track(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)

        sessionManager = SessionManager(this)
        // The repository is built from sessionManager, so it must come after that assignment.
        repository = AppRepository(sessionManager)

        rv = findViewById(R.id.rvProfiles)
        loading = findViewById(R.id.pbProfiles)
        subtitle = findViewById(R.id.tvProfilesSubtitle)

        findViewById<TextView>(R.id.tvProfilesAppName)?.text = sessionManager.appName
        val logo = sessionManager.logoUrl
        // The logo only loads for a non-empty URL; otherwise the layout's own image stays.
        if (logo.isNotEmpty()) {
            Glide.with(this).load(logo).placeholder(R.mipmap.ic_launcher)
                .into(findViewById<ImageView>(R.id.ivProfilesLogo))
        }

        // The adapter starts empty and is filled by loadProfiles. onSelect clears pendingEdit so
        // that a tap after an earlier long press enters the profile instead of editing it.
        adapter = ProfileSelectAdapter(
            emptyList(),
            onSelect = { p ->
                pendingEdit = false
                if (p.requiresPin) askPin(p) else enterWith(p)
            },
            onAdd = { openEditor(null) },
            onLongPress = { requestEdit(it) }
        )
        // A 6-column grid whose span sizes come from ProfileCenterSpanLookup, which is given the
        // adapter created just above.
        rv.layoutManager = GridLayoutManager(this, 6).apply {
            spanSizeLookup = ProfileCenterSpanLookup(adapter!!)
        }
        rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        SeasonalTheme360.onResumed(this)
        // Reloads on every resume, so changes made in ProfileEditActivity appear when the user
        // comes back.
        loadProfiles()
    }

    private fun loadProfiles() {
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            when (val r = repository.getProfiles()) {
                is Result.Success -> {
                    // A null profile list is treated the same as an empty one.
                    profiles = r.data.profiles ?: emptyList()
                    loading.visibility = View.GONE
                    if (profiles.isEmpty()) {
                        subtitle.text = "Creá tu primer perfil para comenzar"
                        // With no profiles the editor opens as a first profile and the adapter is
                        // not updated.
                        openEditor(null, first = true)
                    } else {
                        subtitle.text = "Elegí un perfil para continuar"
                        adapter?.let { a ->
                            r.data.deviceLimit?.let { a.setMaxProfiles(it) }
                            a.update(profiles)
                        }
                    }
                }
                is Result.Error -> {
                    loading.visibility = View.GONE
                    subtitle.text = "Selecciona tu perfil para continuar"
                    Toast.makeText(this@ProfilesActivity, r.message, Toast.LENGTH_LONG).show()
                }
                else -> loading.visibility = View.GONE
            }
        }
    }

    private fun askPin(p: ProfileItem) {
        val v = layoutInflater.inflate(R.layout.dialog_pin_m, null)
        val input = v.findViewById<EditText>(R.id.etPinM)
        val err = v.findViewById<TextView>(R.id.tvPinErrorM)
        val avatar = v.findViewById<ImageView>(R.id.ivPinAvatarM)
        v.findViewById<TextView>(R.id.tvPinTitleM).text = p.name
        if (!p.avatarUrl.isNullOrEmpty()) Glide.with(this).load(p.avatarUrl).into(avatar)

        val d = AlertDialog.Builder(this).setView(v).create()
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        v.findViewById<android.widget.LinearLayout>(R.id.btnPinCancelM)
            .setOnClickListener { d.dismiss() }

        v.findViewById<android.widget.LinearLayout>(R.id.btnPinOkM).setOnClickListener {
            val pin = input.text.toString().trim()
            // Only the length is checked here, so any 4 characters, such as "12a4", go to the
            // server.
            if (pin.length != 4) {
                err.text = "Ingresá los 4 dígitos"
                err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // The dialog stays open on a false answer or an error. A wrong PIN also clears the
                // input for another try.
                when (val r = repository.verifyProfilePin(p.id, pin)) {
                    is Result.Success -> {
                        if (r.data) {
                            d.dismiss()
                            // pendingEdit is read when the reply arrives, not when the dialog
                            // opened.
                            if (pendingEdit) openEditor(p, first = false)
                            else enterWith(p)
                        } else {
                            err.text = "PIN incorrecto"
                            err.visibility = View.VISIBLE
                            input.setText("")
                        }
                    }
                    is Result.Error -> {
                        err.text = r.message
                        err.visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }
        }
        d.show()
    }

    fun openEditor(p: ProfileItem?, first: Boolean = false) {
        startActivity(Intent(this, ProfileEditActivity::class.java).apply {
            if (p != null) {
                putExtra("profile_id", p.id)
                putExtra("profile_name", p.name)
                // A missing avatarId is sent as -1.
                putExtra("avatar_id", p.avatarId ?: -1)
                putExtra("has_pin", p.requiresPin)
            }
            // Always added, even when p is null, as in the add-profile and first-profile cases.
            putExtra("first_profile", first)
        })
    }

    fun enterWith(p: ProfileItem) {
        try {
            if (!::sessionManager.isInitialized) {
                sessionManager = SessionManager(this)
            }
            sessionManager.setActiveProfileImmediate(p.id, p.name, p.avatarUrl)
        }
        catch (error: Throwable) {
            // If the session save throws, the profile is written to a separate
            // "active_profile_safe" preferences file instead.
            Log.e("ProfileEntry", "No se pudo persistir el perfil activo; continuando con el respaldo local", error)
            try {
                getSharedPreferences("active_profile_safe", MODE_PRIVATE).edit()
                    .putInt("profile_id", p.id)
                    .putString("profile_name", p.name)
                    .putString("profile_avatar", p.avatarUrl)
                    .apply()
            } catch (fallbackError: Throwable) {
                Log.e("ProfileEntry", "No se pudo escribir el respaldo local del perfil", fallbackError)
            }
        }
        // Each remaining step has its own try block, so a failure is logged and the next step
        // still runs.
        try { ParentalGuard.setKids(this, p.kids) }
        catch (error: Throwable) { Log.e("ProfileEntry", "No se pudo guardar el modo infantil", error) }
        try { ProfileRuntimeState.markChosen(this) }
        catch (error: Throwable) { Log.e("ProfileEntry", "No se pudo guardar el estado del selector de perfiles", error) }
        try {
            // The target is named by a class string; CLEAR_TOP with SINGLE_TOP reuses a
            // MainActivity already in the task instead of stacking a new one.
            val home = Intent().setClassName(this, "com.dorvera.tv.ui.home.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(home)
            // finish runs only after startActivity succeeds; on failure this screen stays and
            // shows a toast.
            finish()
        } catch (error: Throwable) {
            Log.e("ProfileEntry", "No se pudo iniciar la pantalla principal", error)
            Toast.makeText(this, "No se pudo iniciar Inicio. Reinicia la aplicacion e intenta nuevamente.", Toast.LENGTH_LONG).show()
        }
    }

    private fun requestEdit(p: ProfileItem) {
        // Set before askPin so that a correct PIN opens the editor instead of entering the
        // profile.
        pendingEdit = true
        if (p.requiresPin) askPin(p)
        else openEditor(p, first = false)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so Back shows the exit dialogs instead of closing this screen.
        AppExitDialogs.show(this)
    }
}
