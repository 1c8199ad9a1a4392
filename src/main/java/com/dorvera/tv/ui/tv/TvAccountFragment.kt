/*
 * Fills a TV account screen inside a view that is passed in, and wires up its buttons. load()
 * first reads the profile, logo, username and server from SessionManager. It then starts a
 * coroutine on the activity's lifecycleScope that fetches Xtream user info for expiry, connections
 * and status, and shows dashes when the result is null or the call throws. Buttons get a focus
 * scale effect and click handlers. Two of them ask for confirmation before opening SyncActivity or
 * logging out. Another changes the UI style through showStyleDialog, saves it, and recreates the
 * activity. Views that are missing from the layout are skipped through safe calls.
 */
package com.dorvera.tv.ui.tv

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.launch

/**
 * Pestaña de cuenta para TV.
 * Muestra portal (logo, nombre), fecha de expiración, conexiones y opciones.
 */
class TvAccountFragment(
    val activity: AppCompatActivity,
    private val view: View,
    private val sessionManager: SessionManager,
    private val repository: AppRepository,
    private val cacheRepository: CacheRepository,
    private val xtreamService: XtreamService
) {

    /**
     * Call this after the account layout is inside view. Each call replaces the click and focus
     * listeners and starts a new user-info request.
     */
    fun load() {
        val ivLogo = view.findViewById<ImageView>(R.id.tvAccountLogo)
        val tvName = view.findViewById<TextView>(R.id.tvAccountUserName)
        val tvServer = view.findViewById<TextView>(R.id.tvAccountServerUrl)
        val tvExpiry = view.findViewById<TextView>(R.id.tvAccountExpiry)
        val tvConnections = view.findViewById<TextView>(R.id.tvAccountConnections)
        val tvStatus = view.findViewById<TextView>(R.id.tvAccountStatus)
        val tvMacAddress = view.findViewById<TextView>(R.id.tvAccountMacAddress)
        tvMacAddress?.text = com.dorvera.tv.utils.DeviceManager.getDeviceId(activity)
        val btnUpdate = view.findViewById<LinearLayout>(R.id.tvBtnUpdateList)
        val btnLogout = view.findViewById<LinearLayout>(R.id.tvBtnLogout)
        val btnUiStyle = view.findViewById<LinearLayout>(R.id.tvBtnUiStyle)
        val tvUiStyleValue = view.findViewById<TextView>(R.id.tvUiStyleValue)
        val btnSwitchProfile = view.findViewById<LinearLayout>(R.id.tvBtnSwitchProfile)
        val tvProfileName = view.findViewById<TextView>(R.id.tvAccountProfileName)
        val ivProfileAvatar = view.findViewById<ImageView>(R.id.tvAccountProfileAvatar)
        // Only a stored "classic" shows as Clásico; any other value, including empty, shows as
        // Moderno.
        tvUiStyleValue?.text = styleLabel()

        // Perfil activo
        val pName = sessionManager.getActiveProfileName()
        // An empty stored name shows the placeholder text.
        tvProfileName?.text = if (pName.isNotEmpty()) pName else "Sin perfil seleccionado"
        val pAvatar = sessionManager.getActiveProfileAvatar()
        // The avatar is loaded only when a URL is stored and the view exists; otherwise the
        // ImageView keeps whatever the layout gives it.
        if (pAvatar.isNotEmpty() && ivProfileAvatar != null) {
            Glide.with(activity).load(pAvatar).into(ivProfileAvatar)
        }

        // Logo
        val logoUrl = sessionManager.getLogoUrl()
        // The logo is circle-cropped, and the default app icon shows while it loads.
        if (logoUrl.isNotEmpty() && ivLogo != null) {
            Glide.with(activity).load(logoUrl)
                .apply(RequestOptions().circleCrop())
                .placeholder(android.R.mipmap.sym_def_app_icon)
                .into(ivLogo)
        }

        // Nombre + servidor
        tvName?.text = sessionManager.getUsername() ?: "Usuario"
        tvServer?.text = sessionManager.getServerDisplayName()
            ?.removePrefix("http://")?.removePrefix("https://") ?: ""

        // UserInfo de Xtream API (expiración, conexiones)
        activity.lifecycleScope.launch {
            // lifecycleScope runs on the main thread, so the labels are set directly. The request
            // is cancelled if the activity is destroyed first.
            try {
                val info = xtreamService.getUserInfo()
                if (info != null) {
                    // Expiración
                    val expTs = info.optString("exp_date", "")
                    // exp_date is read as Unix seconds and multiplied by 1000 for Date, then
                    // formatted with the default locale and time zone. A value that toLong cannot
                    // parse, such as "abc", is shown as is. A missing key or the text "null" shows
                    // Sin límite.
                    tvExpiry?.text = if (expTs.isNotEmpty() && expTs != "null") {
                        try {
                            val sdf = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
                            sdf.format(java.util.Date(expTs.toLong() * 1000))
                        } catch (_: Exception) { expTs }
                    } else "Sin límite"

                    // Conexiones
                    val max = info.optString("max_connections", "1")
                    // The label shows active over maximum, so "1" and "2" give "1 / 2". Missing
                    // keys fall back to "0" and "1".
                    val active = info.optString("active_cons", "0")
                    tvConnections?.text = "$active / $max"

                    // Estado
                    val status = info.optString("status", "Active")
                    // Only the exact value "Active" is translated. Any other status is shown
                    // verbatim and gets the second colour.
                    tvStatus?.text = when (status) {
                        "Active" -> "Activa"
                        else -> status
                    }
                    tvStatus?.setTextColor(
                        if (status == "Active") 0xFF10B981.toInt() else 0xFFEF4444.toInt()
                    )
                } else {
                    // A null result shows dashes, so the labels don't keep the layout's default
                    // text.
                    tvExpiry?.text = "—"
                    tvConnections?.text = "—"
                    tvStatus?.text = "—"
                }
            } catch (_: Exception) {
                // Any failure in the request or parsing falls back to the same dashes.
                tvExpiry?.text = "—"
                tvConnections?.text = "—"
                tvStatus?.text = "—"
            }
        }

        // Focus animations
        listOf(btnUpdate, btnLogout, btnUiStyle, btnSwitchProfile).forEach { btn ->
            btn?.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.03f else 1f)
                    .scaleY(if (hasFocus) 1.03f else 1f).setDuration(150).start()
                // A focused button scales to 103% and rises to elevation 12. Losing focus returns
                // it to scale 1 and elevation 2.
                v.elevation = if (hasFocus) 12f else 2f
            }
        }

        // Actualizar lista
        btnUpdate?.setOnClickListener {
            // This asks for confirmation before the full catalogue is downloaded again. Confirming
            // starts SyncActivity without finishing the current activity.
            AlertDialog.Builder(activity, com.dorvera.tv.R.style.DarkDialogTheme)
                .setTitle("Actualizar lista")
                .setMessage("Se descargará el catálogo completo nuevamente.")
                .setPositiveButton("Actualizar") { _, _ ->
                    activity.startActivity(
                        Intent(activity, com.dorvera.tv.ui.sync.SyncActivity::class.java)
                    )
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // Cambiar perfil
        btnSwitchProfile?.setOnClickListener {
            (activity as? TvMainActivity)?.switchProfile()
        }

        // Estilo de interfaz
        btnUiStyle?.setOnClickListener {
            // The style is saved inside a coroutine, and recreate only runs after setUiStyle
            // returns. The rebuilt activity therefore reads the new value, and the label update is
            // seen only briefly.
            showStyleDialog { newStyle ->
                activity.lifecycleScope.launch {
                    sessionManager.setUiStyle(newStyle)
                    tvUiStyleValue?.text = if (newStyle == "classic") "Clásico" else "Moderno"
                    // Aplicar el cambio reiniciando la Activity.
                    activity.recreate()
                }
            }
        }

        // Cerrar sesión
        btnLogout?.setOnClickListener {
            // Logout also asks for confirmation first. MultiPlaylistHelper.handleSmartLogout then
            // runs in the activity's lifecycleScope.
            AlertDialog.Builder(activity, com.dorvera.tv.R.style.DarkDialogTheme)
                .setTitle("Cerrar sesión")
                .setMessage("¿Deseas cerrar sesión?")
                .setPositiveButton("Cerrar sesión") { _, _ ->
                    activity.lifecycleScope.launch {
                        com.dorvera.tv.utils.MultiPlaylistHelper.handleSmartLogout(activity)
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // The parental-control rows and extra account parts are set up last, on the same view.
        com.dorvera.tv.ui.tv.ParentalTvHelper.setupParentalRows(activity, view)
        com.dorvera.tv.utils.AccountExtraHelper.initTvAccount(activity, view)
    }

    /**
     * This uses the same rule as the label written in load() after a style is picked: "classic"
     * maps to Clásico, and everything else maps to Moderno.
     */
    private fun styleLabel(): String =
        if (sessionManager.getUiStyle() == "classic") "Clásico" else "Moderno"

    /**
     * This inflates a generic two-option dialog. Option 1 is "modern" and option 2 is "classic".
     * It returns right after showing the dialog, and onPick runs later, only if the user taps an
     * option.
     */
    private fun showStyleDialog(onPick: (String) -> Unit) {
        val v = activity.layoutInflater.inflate(
            com.dorvera.tv.R.layout.dialog_tv_choice, null
        )
        v.findViewById<TextView>(com.dorvera.tv.R.id.tvChoiceTitle).text = "Estilo de interfaz"
        v.findViewById<TextView>(com.dorvera.tv.R.id.tvChoiceSubtitle).text =
            "Elegí cómo se ve la app"

        val opt1 = v.findViewById<LinearLayout>(com.dorvera.tv.R.id.tvChoiceOption1)
        val opt2 = v.findViewById<LinearLayout>(com.dorvera.tv.R.id.tvChoiceOption2)
        val check1 = v.findViewById<ImageView>(com.dorvera.tv.R.id.tvChoiceCheck1)
        val check2 = v.findViewById<ImageView>(com.dorvera.tv.R.id.tvChoiceCheck2)
        v.findViewById<TextView>(com.dorvera.tv.R.id.tvChoiceLabel1).text = "Moderno"
        v.findViewById<TextView>(com.dorvera.tv.R.id.tvChoiceDesc1).text =
            "Filas horizontales con portada destacada"
        v.findViewById<TextView>(com.dorvera.tv.R.id.tvChoiceLabel2).text = "Clásico"
        v.findViewById<TextView>(com.dorvera.tv.R.id.tvChoiceDesc2).text =
            "Categorías al costado y grilla de contenido"

        // Marcar el estilo activo.
        val isClassic = sessionManager.getUiStyle() == "classic"
        // INVISIBLE rather than GONE keeps both rows laid out the same, whichever one is checked.
        check1.visibility = if (!isClassic) View.VISIBLE else View.INVISIBLE
        check2.visibility = if (isClassic) View.VISIBLE else View.INVISIBLE

        val dialog = AlertDialog.Builder(activity, com.dorvera.tv.R.style.DarkDialogTheme)
            .setView(v).create()
        // A transparent window background lets the inflated layout's own background show without
        // the dialog frame.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        // The dialog is dismissed before onPick runs, so it is closed before the callback can
        // recreate the activity.
        opt1.setOnClickListener { dialog.dismiss(); onPick("modern") }
        opt2.setOnClickListener { dialog.dismiss(); onPick("classic") }
        // Focus is requested in a post after show(), once the view is attached, so the D-pad
        // starts on the current style.
        dialog.show()
        // Foco inicial en el estilo activo.
        (if (isClassic) opt2 else opt1).post { (if (isClassic) opt2 else opt1).requestFocus() }
    }
}
