/*
 * Profile-selection screen for a TV launcher flow. Each onResume reloads profiles from
 * AppRepository, fills the horizontal grid's adapter and focuses the first card; an empty result
 * opens the editor in first-profile mode instead. Choosing a card goes straight in, or first
 * through a four-digit PIN dialog when the profile requires one; entering stores the active
 * profile and hands off to TvMainActivity. A long press sets pendingEdit, and the same PIN dialog
 * reads that flag after a correct PIN to open the editor instead of entering.
 */
package com.dorvera.tv.ui.tv

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.HorizontalGridView
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.api.RetrofitClient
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
import kotlin.math.min

class TvProfilesActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var repository: AppRepository
    private lateinit var list: HorizontalGridView
    private lateinit var loading: ProgressBar
    private lateinit var subtitle: TextView
    private lateinit var hint: TextView

    private var profiles: List<ProfileItem> = emptyList()
    private var adapter: TvProfileSelectAdapter? = null
    /**
     * Exposed to Java as isPendingEdit(); set by requestEdit, cleared by a normal selection, and
     * read by the PIN dialog to pick between editing and entering.
     */
    @get:JvmName("isPendingEdit")
    var pendingEdit = false
    private var profileLoadRetries = 0
    // Falls back to a default blue when the configured color can't be parsed
    private val accent by lazy {
        try {
            Color.parseColor(sessionManager.primaryColor)
        } catch (_: Exception) {
            0xFF2563EB.toInt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Offline356.track(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_profiles)

        // Only a non-empty stored token is handed to RetrofitClient, and this happens before the
        // repository is built.
        sessionManager = SessionManager(this)
        sessionManager.getToken()?.takeIf { it.isNotEmpty() }?.let {
            RetrofitClient.setToken(it)
        }
        repository = AppRepository(sessionManager)

        list = findViewById(R.id.tvProfilesList)
        loading = findViewById(R.id.tvProfilesLoading)
        subtitle = findViewById(R.id.tvProfilesSubtitle)
        hint = findViewById(R.id.tvProfilesHint)
        findViewById<TextView>(R.id.tvProfilesAppName)?.text = sessionManager.appName
        // With an empty logo URL, Glide is not called and the layout's own image stays.
        sessionManager.logoUrl.takeIf { it.isNotEmpty() }?.let { logoUrl ->
            Glide.with(this)
                .load(logoUrl)
                .placeholder(R.mipmap.ic_launcher)
                .into(findViewById<ImageView>(R.id.tvProfilesLogo))
        }

        // Starts empty and is filled by loadProfiles; onSelect clears pendingEdit so a plain
        // selection after an abandoned long-press edit enters the profile rather than opening the
        // editor.
        adapter = TvProfileSelectAdapter(
            emptyList(),
            accentColor = accent,
            onSelect = { p -> pendingEdit = false; onProfileChosen(p) },
            onAdd = { openEditor(null) },
            onLongPress = { requestEdit(it) },
        )
        list.adapter = adapter
        // 18 dp between cards, e.g. 36 px at density 2.0; refreshProfileListLayout uses the same
        // gap when sizing the list.
        val spacingPx = (18 * resources.displayMetrics.density).toInt()
        list.setItemSpacing(spacingPx)
    }

    override fun onResume() {
        super.onResume()
        SeasonalTheme360.onResumed(this)
        // Reloading on every resume means profiles created or changed in the editor appear when
        // this screen returns to the front.
        loadProfiles()
    }

    private fun loadProfiles() {
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            when (val result = repository.getProfiles()) {
                is Result.Success -> {
                    val data = result.data
                    // A successful response with a null profile list is handled the same as an
                    // empty one.
                    profiles = data.profiles ?: emptyList()
                    loading.visibility = View.GONE
                    if (profiles.isEmpty()) {
                        subtitle.text = "Cre\u00e1 tu primer perfil para comenzar"
                        // This activity is not finished here, so it is resumed and reloads when
                        // the editor closes.
                        openEditor(null, firstProfile = true)
                        return@launch
                    }
                    subtitle.text = "Eleg\u00ed un perfil para continuar"
                    hint.visibility = View.VISIBLE
                    adapter?.let { a ->
                        data.deviceLimit?.let { a.setMaxProfiles(it) }
                        a.update(profiles)
                        refreshProfileListLayout()
                    }
                    // Posted so the selection and focus are applied after the grid has taken the
                    // new items.
                    list.post {
                        list.setSelectedPosition(0)
                        list.requestFocus()
                    }
                }
                is Result.Error -> {
                    loading.visibility = View.GONE
                    subtitle.text = "Selecciona tu perfil para continuar"
                    Toast.makeText(
                        this@TvProfilesActivity,
                        result.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> loading.visibility = View.GONE
            }
        }
    }

    private fun onProfileChosen(p: ProfileItem) {
        if (p.requiresPin) askPin(p) else enterWith(p)
    }

    private fun askPin(p: ProfileItem) {
        val v = layoutInflater.inflate(R.layout.dialog_tv_pin, null)
        val avatar = v.findViewById<ImageView>(R.id.tvPinAvatar)
        val title = v.findViewById<TextView>(R.id.tvPinTitle)
        val input = v.findViewById<EditText>(R.id.tvPinInput)
        val error = v.findViewById<TextView>(R.id.tvPinError)
        val btnOk = v.findViewById<LinearLayout>(R.id.tvPinOk)
        val btnNo = v.findViewById<LinearLayout>(R.id.tvPinCancel)
        title.text = p.name
        if (!p.avatarUrl.isNullOrEmpty()) {
            Glide.with(this).load(p.avatarUrl).placeholder(R.drawable.bg_profile_avatar)
                .into(avatar)
        }

        val dlg = AlertDialog.Builder(this, R.style.DarkDialogTheme)
            .setView(v)
            .create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Focused buttons grow to 104% over 130 ms and shrink back when focus leaves.
        listOf(btnOk, btnNo).forEach { btn ->
            btn.setOnFocusChangeListener { view, hasFocus ->
                view.animate().scaleX(if (hasFocus) 1.04f else 1f)
                    .scaleY(if (hasFocus) 1.04f else 1f).setDuration(130).start()
            }
        }

        // Shared by the OK button and the keyboard's editor action, so both paths check the PIN
        // the same way.
        fun validate() {
            val pin = input.text.toString().trim()
            // Only the trimmed length is checked here; the digits themselves are judged by
            // verifyProfilePin.
            if (pin.length != 4) {
                error.text = "Ingres\u00e1 los 4 d\u00edgitos"
                error.visibility = View.VISIBLE
                return
            }
            lifecycleScope.launch {
                when (val r = repository.verifyProfilePin(p.id, pin)) {
                    is Result.Success -> {
                        // A success carrying false means a wrong PIN: the dialog stays open, the
                        // field is cleared and refocused for another try.
                        if (r.data) {
                            dlg.dismiss()
                            // The same dialog serves both entering and editing; pendingEdit, set
                            // by requestEdit, decides which follows a correct PIN.
                            if (pendingEdit) {
                                openEditor(p, firstProfile = false)
                            } else enterWith(p)
                        } else {
                            error.text = "PIN incorrecto"
                            error.visibility = View.VISIBLE
                            input.setText("")
                            input.requestFocus()
                        }
                    }
                    is Result.Error -> {
                        error.text = r.message
                        error.visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }
        }

        btnOk.setOnClickListener { validate() }
        btnNo.setOnClickListener { dlg.dismiss() }
        input.setOnEditorActionListener { _, _, _ -> validate(); true }
        dlg.show()
        // Posted so focus goes to the field after the dialog's view is shown.
        input.post { input.requestFocus() }
    }

    private fun enterWith(p: ProfileItem) {
        lifecycleScope.launch {
            // Stores the chosen profile, sets kids mode from the profile, then starts
            // TvMainActivity and finishes this screen so Back does not return to the picker.
            sessionManager.setActiveProfile(p.id, p.name, p.avatarUrl)
            ParentalGuard.setKids(this@TvProfilesActivity, p.kids)
            ProfileRuntimeState.markChosen(this@TvProfilesActivity)
            TvMainActivity.profileChosen = true
            val intent = Intent(this@TvProfilesActivity, TvMainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun openEditor(p: ProfileItem?, firstProfile: Boolean = false) {
        val intent = Intent(this, TvProfileEditActivity::class.java).apply {
            p?.let {
                putExtra("profile_id", it.id)
                putExtra("profile_name", it.name)
                // A profile without an avatar id is sent as -1.
                putExtra("avatar_id", it.avatarId ?: -1)
                putExtra("has_pin", it.requiresPin)
            }
            // Always sent, so the editor gets an explicit false when a profile is edited or added
            // from the list.
            putExtra("first_profile", firstProfile)
        }
        startActivity(intent)
    }

    private fun requestEdit(item: ProfileItem) {
        // Set before the PIN check so the dialog's success path opens the editor instead of
        // entering.
        pendingEdit = true
        if (item.requiresPin) {
            askPin(item)
        } else {
            openEditor(item, firstProfile = false)
        }
    }

    override fun onBackPressed() {
        AppExitDialogs.show(this)
    }

    // Sizes the list to fit its items, capped to the screen width minus margins
    fun refreshProfileListLayout() {
        // Public and reachable from outside the activity, so it returns early if called before
        // onCreate has bound the list or while there are no items.
        if (!::list.isInitialized) return
        val count = list.adapter?.itemCount ?: 0
        if (count <= 0) return
        val dm = resources.displayMetrics
        val density = dm.density
        val itemW = (170f * density).toInt()
        val itemGap = (18f * density).toInt()
        // Cards are 170 dp with 18 dp gaps; at density 2.0 three cards need 3*340 + 2*36 = 1092
        // px, and on a 1920 px wide screen the cap is 1920 - 240 = 1680, so the width becomes
        // 1092.
        val desired = count * itemW + (count - 1) * itemGap
        val maxW = dm.widthPixels - (120f * density).toInt()
        val targetW = min(desired, maxW)
        list.layoutParams = list.layoutParams.apply {
            width = targetW
        }
        list.requestLayout()
    }
}
