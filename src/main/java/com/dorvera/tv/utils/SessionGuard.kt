package com.dorvera.tv.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.ui.auth.LoginActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.runBlocking

/**
 * Vigila la sesion del dispositivo: cada 45-75 s (intervalo aleatorio) consulta
 * el estado de la sesion y, si el panel responde 410, notifica el cierre con
 * DeviceLogoutNotifier.notify(), borra la sesion local y navega al login.
 */
object SessionGuard {
    @JvmField
    @Volatile
    var running = false

    @JvmStatic
    @Synchronized
    fun start(context: Context?) {
        // Synchronized together with the running flag, this keeps concurrent calls from starting a
        // second worker.
        if (running || context == null) {
            return
        }
        if (TextUtils.isEmpty(SessionManager(context).getToken())) {
            return
        }
        running = true

        // The application context keeps the thread from holding an Activity. As a daemon thread it
        // does not keep the process alive.
        Thread(Worker(context.applicationContext), "session-guard").apply {
            isDaemon = true
            start()
        }
    }

    private class Worker(private val context: Context) : Runnable {
        override fun run() {
            while (running) {
                try {
                    val sessionManager = SessionManager(context)
                    val token = sessionManager.getToken()

                    if (TextUtils.isEmpty(token)) {
                        // Clearing the flag lets start() launch a new worker after the next login.
                        running = false
                        break
                    }

                    val connection = URL(Offline356.sessionUrl()).openConnection() as HttpURLConnection
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.requestMethod = "POST"
                    // A redirect is not followed, so its own status comes back instead of the
                    // target's.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Authorization", "Bearer $token")

                    val status = Offline356.sessionStatus(connection)
                    connection.disconnect()

                    // 410 = el panel invalido la sesion: se desloguea al instante.
                    if (status == 410) {
                        // Only 410 logs out. Any other status keeps polling.
                        running = false
                        val session = SessionManager(context)
                        // notify runs before clearSession, so the session is still stored when it
                        // is called.
                        runBlocking {
                            DeviceLogoutNotifier.notify(session)
                            session.clearSession()
                        }
                        RetrofitClient.setToken(null)
                        ProfileRuntimeState.clear(context)
                        // NEW_TASK is required when starting from a non-Activity context.
                        // CLEAR_TASK drops the existing back stack.
                        context.startActivity(
                            Intent(context, LoginActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        break
                    }
                } catch (_: Exception) {
                    // Un fallo transitorio (red caida, timeout) no debe matar el
                    // worker: lo reintentamos en el siguiente ciclo de 45-75s.
                    // Nunca deslogueamos por caida de red.
                }

                // nextLong's upper bound is exclusive, so the sleep lasts 45000 to 75000 ms.
                try {
                    // Intervalo aleatorio 45-75 segundos
                    Thread.sleep(ThreadLocalRandom.current().nextLong(45_000, 75_001))
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }
}
