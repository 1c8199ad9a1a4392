/*
 * An Android TV screen for creating, editing or deleting one viewer profile. onCreate reads the
 * profile id, name, avatar id, PIN flag and first-profile flag from the launching intent, fills
 * the title and fields, and starts loading avatars into a three-column grid whose selection is
 * stored in selectedAvatarId. Save checks the name and PIN, then calls updateProfile when
 * profileId is positive or createProfile otherwise, and closes the screen on success. Delete asks
 * for confirmation first and, if the deleted profile was the active one, clears it from the
 * session. Repository calls run in lifecycleScope, and errors are shown as toasts.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.PinRemovalUi
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.launch

class TvProfileEditActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var repository: AppRepository

    /**
     * Lazy so that sessionManager, assigned in onCreate, exists when the adapter first reads the
     * color. If primaryColor cannot be parsed, for example because it is malformed, parseColor
     * throws and the fixed opaque fallback color is used instead.
     */
    private val accent by lazy {
        try { Color.parseColor(sessionManager.primaryColor) } catch (_: Exception) { 0xFF2563EB.toInt() }
    }

    private lateinit var etName: EditText
    private lateinit var etPin: EditText
    private lateinit var avatarsView: VerticalGridView
    private var avatarAdapter: TvAvatarAdapter? = null

    /**
     * Zero means create mode and a positive id means edit mode. The title, the subtitle, the
     * delete button, the choice between update and create, and the PIN argument all branch on this
     * value.
     */
    private var profileId = 0
    /**
     * Null means no avatar is chosen. It is passed to the repository unchanged in that case.
     */
    private var selectedAvatarId: Int? = null
    /** True si el perfil ya tenía PIN al abrirlo. */
    private var hadPin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_profile_edit)

        sessionManager = SessionManager(this)
        repository = AppRepository(sessionManager)

        etName = findViewById(R.id.tvEditName)
        etPin = findViewById(R.id.tvEditPin)
        avatarsView = findViewById(R.id.tvEditAvatars)
        findViewById<TextView>(R.id.tvEditAppName)?.text = sessionManager.appName
        sessionManager.logoUrl.takeIf { it.isNotEmpty() }?.let {
            Glide.with(this).load(it).placeholder(R.mipmap.ic_launcher)
                .into(findViewById<ImageView>(R.id.tvEditLogo))
        }

        val title = findViewById<TextView>(R.id.tvEditTitle)
        val btnSave = findViewById<LinearLayout>(R.id.tvEditSave)
        val btnDel = findViewById<LinearLayout>(R.id.tvEditDelete)

        profileId = intent.getIntExtra(EXTRA_PROFILE_ID, 0)
        // The default is -1, and any non-positive id becomes null, so an extra of 0 leaves no
        // avatar preselected.
        val initialAvatar = intent.getIntExtra(EXTRA_AVATAR_ID, -1).takeIf { it > 0 }
        selectedAvatarId = initialAvatar
        hadPin = intent.getBooleanExtra(EXTRA_HAS_PIN, false)
        val isFirst = intent.getBooleanExtra(EXTRA_FIRST, false)

        // Edit mode takes precedence over the first-profile flag: with profileId 5 and isFirst
        // true, the title is still the edit one.
        title.text = when {
            profileId > 0 -> "Editar perfil"
            isFirst -> "Creá tu primer perfil"
            else -> "Nuevo perfil"
        }
        val pinHint = findViewById<TextView>(R.id.tvEditPinHint)
        // Al editar un perfil existente, el subtítulo avisa el alcance de los cambios.
        val subtitle = findViewById<TextView>(R.id.tvEditSubtitle)
        if (profileId > 0) {
            subtitle.text = "Los cambios se aplican en todos tus dispositivos"
            etName.setText(intent.getStringExtra(EXTRA_PROFILE_NAME).orEmpty())
            btnDel.visibility = View.VISIBLE
            // Attached only when editing a profile that already has a PIN. save later reads the
            // same hint view through PinRemovalUi.shouldRemove.
            if (hadPin) PinRemovalUi.attach(pinHint)
        }

        // Escala los botones al recibir foco.
        listOf(btnSave, btnDel).forEach {
            it.setOnFocusChangeListener { v, has ->
                v.animate().scaleX(if (has) 1.04f else 1f).scaleY(if (has) 1.04f else 1f)
                    .setDuration(140).start()
            }
        }

        // Grilla de avatares enfocables con D-pad.
        avatarAdapter = TvAvatarAdapter(emptyList(), accent) { selectedAvatarId = it.id }
        avatarsView.setNumColumns(3)
        // Converts 12 dp to pixels, so a density of 2.0 gives 24 px of spacing.
        avatarsView.horizontalSpacing = (12 * resources.displayMetrics.density).toInt()
        avatarsView.verticalSpacing = (12 * resources.displayMetrics.density).toInt()
        avatarsView.adapter = avatarAdapter

        btnSave.setOnClickListener { save() }
        btnDel.setOnClickListener { confirmDelete() }

        loadAvatars()
        // Posted so that focus is requested after the view is attached and laid out.
        etName.post { etName.requestFocus() }
    }

    private fun loadAvatars() {
        lifecycleScope.launch {
            val result = repository.getAvatars()
            if (result is Result.Success) {
                // A null avatar list is treated as empty. setSelected runs after update so the
                // preselected id can match one of the loaded items.
                avatarAdapter?.update(result.data.avatars ?: emptyList())
                avatarAdapter?.setSelected(selectedAvatarId)
            } else if (result is Result.Error) {
                Toast.makeText(this@TvProfileEditActivity, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun save() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "Escribí un nombre para el perfil", Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        val pin = etPin.text.toString().trim()

        // Campo vacío con la eliminación confirmada en PinRemovalUi: se envía "__REMOVE_PIN__".
        val pinToSend = if (pin.isEmpty() &&
            PinRemovalUi.shouldRemove(findViewById(R.id.tvEditPinHint))) "__REMOVE_PIN__" else pin
        // An empty PIN is allowed; otherwise exactly four characters are required, so "12" is
        // rejected and "1234" passes. Only the length is checked here, and the removal marker
        // cannot reach this check because it is produced only for an empty field.
        if (pin.isNotEmpty() && pin.length != 4) {
            Toast.makeText(this, "El PIN debe tener 4 dígitos", Toast.LENGTH_SHORT).show()
            etPin.requestFocus()
            return
        }
        lifecycleScope.launch {
            val result = if (profileId > 0) {
                // Con PIN escrito se envía ese; si no, "" cuando ya tenía PIN y null si no tenía.
                val pinArg = when {
                    pinToSend.isNotEmpty() -> pinToSend
                    hadPin -> ""
                    else -> null
                }
                repository.updateProfile(profileId, name, selectedAvatarId, pinArg)
            } else {
                // In create mode the typed PIN, or whatever pinToSend holds, is sent directly
                // without the hadPin mapping used for updates.
                repository.createProfile(name, selectedAvatarId, pinToSend)
            }
            when (result) {
                is Result.Success -> {
                    Toast.makeText(this@TvProfileEditActivity,
                        if (profileId > 0) "Perfil actualizado" else "Perfil creado",
                        Toast.LENGTH_SHORT).show()
                    // The screen closes only on success. An Error keeps it open with a long toast
                    // so the user can correct the input and retry.
                    finish()
                }
                is Result.Error -> Toast.makeText(this@TvProfileEditActivity,
                    result.message, Toast.LENGTH_LONG).show()
                else -> {}
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this, R.style.DarkDialogTheme)
            .setTitle("Eliminar perfil")
            .setMessage("Se borrará este perfil junto con su historial y favoritos. Esta acción no se puede deshacer.")
            .setPositiveButton("Eliminar") { _, _ ->
                lifecycleScope.launch {
                    // The delete button is shown only when profileId is positive, so this call
                    // always targets an existing profile.
                    when (val result = repository.deleteProfile(profileId)) {
                        is Result.Success -> {
                            // Clearing the active profile keeps the session from pointing at a
                            // profile that no longer exists.
                            if (sessionManager.getActiveProfileId() == profileId) {
                                sessionManager.clearActiveProfile()
                            }
                            Toast.makeText(this@TvProfileEditActivity, "Perfil eliminado",
                                Toast.LENGTH_SHORT).show()
                            finish()
                        }
                        is Result.Error -> Toast.makeText(this@TvProfileEditActivity,
                            result.message, Toast.LENGTH_LONG).show()
                        else -> {}
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Intent extra keys that the launching screen uses to pass the profile data read in onCreate.
     */
    companion object {
        const val EXTRA_PROFILE_ID = "profile_id"
        const val EXTRA_PROFILE_NAME = "profile_name"
        const val EXTRA_AVATAR_ID = "avatar_id"
        /** El perfil tiene PIN (edición). */
        const val EXTRA_HAS_PIN = "has_pin"
        const val EXTRA_FIRST = "first_profile"
    }
}
