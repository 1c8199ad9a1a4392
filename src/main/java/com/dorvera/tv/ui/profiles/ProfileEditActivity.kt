/*
 * Creates a new profile or edits an existing one, choosing the mode from the profile id in the
 * launching intent and filling the form from the other extras. Avatars are fetched from the
 * repository into a four-column grid, and the adapter callback writes the tapped avatar into
 * selectedAvatarId, which save reads later. Saving and deleting run as lifecycleScope coroutines
 * against AppRepository. On success each shows a toast and finishes the activity; on failure it
 * shows the repository message and stays open.
 */
package com.dorvera.tv.ui.profiles

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.PinRemovalUi
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.launch

class ProfileEditActivity : AppCompatActivity() {

    lateinit var sessionManager: SessionManager
    lateinit var repository: AppRepository

    private lateinit var etName: EditText
    private lateinit var etPin: EditText
    private lateinit var rvAvatars: RecyclerView
    private var avatarAdapter: AvatarPickAdapter? = null
    var profileId: Int = 0
    private var selectedAvatarId: Int? = null
    private var hadPin = false

    /**
     * Lazy, so it is first parsed when onCreate builds the adapter, after sessionManager is set;
     * if the stored colour fails to parse, the fixed ARGB fallback is used.
     */
    private val accent by lazy { try { Color.parseColor(sessionManager.primaryColor) } catch (_: Exception) { 0xFF2563EB.toInt() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        // Must run before the repository is built and before accent is first read.
        sessionManager = SessionManager(this)
        repository = AppRepository(sessionManager)


        etName = findViewById(R.id.etEditNameM)
        etPin = findViewById(R.id.etEditPinM)
        rvAvatars = findViewById(R.id.rvAvatarsM)
        val title = findViewById<TextView>(R.id.tvEditTitleM)
        val subtitle = findViewById<TextView>(R.id.tvEditSubtitleM)
        val pinHint = findViewById<TextView>(R.id.tvEditPinHintM)
        val btnSave = findViewById<LinearLayout>(R.id.btnSaveM)
        val btnDel = findViewById<LinearLayout>(R.id.btnDeleteM)

        profileId = intent.getIntExtra(EXTRA_ID, 0)
        val avatarExtra = intent.getIntExtra(EXTRA_AVATAR, -1)
        // The default of -1, and any zero or negative id, means no avatar is preselected.
        selectedAvatarId = if (avatarExtra > 0) avatarExtra else null
        hadPin = intent.getBooleanExtra(EXTRA_HAS_PIN, false)
        val isFirst = intent.getBooleanExtra(EXTRA_FIRST, false)

        // Only a positive id means edit mode, so the delete button and the PIN-removal hint appear
        // only for existing profiles.
        if (profileId > 0) {
            title.text = "Editar perfil"
            subtitle.text = "Los cambios se aplican en todos tus dispositivos"
            etName.setText(intent.getStringExtra(EXTRA_NAME) ?: "")
            btnDel.visibility = View.VISIBLE
            if (hadPin) {
                // Attached only when the profile already had a PIN; save later asks PinRemovalUi
                // whether removal was chosen.
                PinRemovalUi.attach(pinHint)
            }
        } else {
            title.text = if (isFirst) "Creá tu primer perfil" else "Nuevo perfil"
        }

        // The grid starts empty and is filled by loadAvatars.
        avatarAdapter = AvatarPickAdapter(emptyList(), accent) { selectedAvatarId = it.id }
        rvAvatars.layoutManager = GridLayoutManager(this, 4)
        rvAvatars.adapter = avatarAdapter
        rvAvatars.isNestedScrollingEnabled = false

        btnSave.setOnClickListener { save() }
        btnDel.setOnClickListener { confirmDelete() }

        loadAvatars()
    }

    private fun loadAvatars() {
        lifecycleScope.launch {
            when (val r = repository.getAvatars()) {
                is Result.Success -> {
                    avatarAdapter?.update(r.data.avatars ?: emptyList())
                    // Runs after update so the intent's avatar is marked once the list exists; on
                    // error the intent's selection is still what gets saved.
                    avatarAdapter?.setSelected(selectedAvatarId)
                }
                is Result.Error -> Toast.makeText(this@ProfileEditActivity, r.message, Toast.LENGTH_SHORT).show()
                else -> {}
            }
        }
    }

    private fun save() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) { Toast.makeText(this, "Escribí un nombre para el perfil", Toast.LENGTH_SHORT).show(); return }
        var pin: String? = etPin.text.toString().trim()
        // With an empty field, the PIN becomes the removal marker if removal was chosen on the
        // hint view, otherwise null.
        if (pin.isNullOrEmpty()) {
            pin = if (PinRemovalUi.shouldRemove(findViewById<TextView>(R.id.tvEditPinHintM))) {
                "__REMOVE_PIN__"
            } else {
                null
            }
        } else if (pin.length != 4) {
            Toast.makeText(this, "El PIN debe tener 4 dígitos", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            val r = if (profileId > 0) {
                // A typed PIN or the marker is sent unchanged. An empty field with no removal
                // sends "" if the profile had a PIN, or null if it had none.
                val pinValue = when {
                    !pin.isNullOrEmpty() -> pin
                    hadPin -> ""
                    else -> null
                }
                repository.updateProfile(profileId, name, selectedAvatarId, pinValue)
            } else {
                // A new profile with no PIN sends an empty string instead of null.
                repository.createProfile(name, selectedAvatarId, pin ?: "")
            }
            when (r) {
                is Result.Success -> { Toast.makeText(this@ProfileEditActivity, if (profileId > 0) "Perfil actualizado" else "Perfil creado", Toast.LENGTH_SHORT).show(); finish() }
                is Result.Error -> Toast.makeText(this@ProfileEditActivity, r.message, Toast.LENGTH_LONG).show()
                else -> {}
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("Eliminar perfil")
            .setMessage("Se borrará este perfil junto con su historial y favoritos.")
            .setPositiveButton("Eliminar") { _, _ ->
                lifecycleScope.launch {
                    when (val r = repository.deleteProfile(profileId)) {
                        is Result.Success -> {
                            // Clears the active profile only when the deleted profile was the
                            // active one, so the session does not keep a deleted id.
                            if (sessionManager.getActiveProfileId() == profileId) sessionManager.clearActiveProfile()
                            Toast.makeText(this@ProfileEditActivity, "Perfil eliminado", Toast.LENGTH_SHORT).show(); finish()
                        }
                        is Result.Error -> Toast.makeText(this@ProfileEditActivity, r.message, Toast.LENGTH_LONG).show()
                        else -> {}
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Callers must put the extras under these keys; a missing id reads as 0 and opens create mode.
     */
    companion object {
        const val EXTRA_ID = "profile_id"
        const val EXTRA_NAME = "profile_name"
        const val EXTRA_AVATAR = "avatar_id"
        const val EXTRA_HAS_PIN = "has_pin"
        const val EXTRA_FIRST = "first_profile"
    }
}
