/*
 * Sets up process-wide state when the app starts and serves it to the other classes. onCreate
 * publishes the instance, builds AppConfig, creates the notification channel, seeds
 * networkAvailable from the active network, registers a default-network callback and then asks for
 * the push token, which is stored under "pushToken". The rest of the class reads config keys and
 * the package manager to give the connection switch, the store link and a device description as
 * JSON. The companion object holds the shared instance, the site base URL, a main-thread Handler
 * and the two-language helpers.
 */
package com.valrovio.es

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging

import app.ui.NetworkStateCallback
import app.ui.StartupResponseHandler

import config.AppConfig

import org.json.JSONObject

/**
 * Application: gestisce config, stato rete e notifiche push.
 */
class EsApp : Application() {

    lateinit var config: AppConfig
        private set

    var startupHandler: StartupResponseHandler? = null

    val pendingListeners = ArrayList<() -> Unit>()

    /** Stato rete reale, aggiornato da un NetworkCallback. */
    @JvmField
    var networkAvailable: Boolean = true

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else because other classes, such as
        // MessagingService.onNewToken, reach config through EsApp.instance. Reading it before
        // onCreate throws, since it is lateinit.
        instance = this
        config = AppConfig(this)
        createNotificationChannel()

        // Monitoraggio connettività reale
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.getNetworkCapabilities(cm.activeNetwork)
        // Comparing with == true turns a missing active network (null capabilities) into false
        // rather than a crash.
        networkAvailable = active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        cm.registerDefaultNetworkCallback(NetworkStateCallback(this))
        // Registra il token push a ogni avvio
        registerPushToken()
    }

    /** Token push: lo recupera e lo salva nella config. */
    fun registerPushToken() {
        // The catch only covers a synchronous failure of getInstance. Only a successful token task
        // writes to config, so a failed task leaves the stored token as it was.
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    config["pushToken"] = token
                }
        } catch (e: Exception) {
            Log.d("appsite", "push: firebase non disponibile ${e.message}")
        }
    }

    private fun createNotificationChannel() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Its id must match the channel id that MessagingService passes to its notification
        // builder. Creating a channel that already exists keeps the user's settings for it, so
        // running this on every start is harmless.
        val channel = NotificationChannel(
            getString(R.string.notification_channel),
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        mgr.createNotificationChannel(channel)
    }

    /**
     * Any value other than "off", including a missing key, counts as enabled, so a fresh config
     * starts enabled.
     */
    val isConnectionEnabled: Boolean
        get() = config["connection"] != "off"

    fun setConnectionEnabled(value: Boolean) {
        config["connection"] = if (value) "on" else "off"
    }

    val storeUrl: String
        get() {
            // The installer is null when the lookup throws or no installer is recorded, and both
            // cases lead to the web link.
            val installer = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    packageManager.getInstallSourceInfo(packageName).installingPackageName
                else @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(packageName)
            } catch (_: Exception) { null }
            return if (installer == "com.android.vending")
                "https://play.google.com/store/apps/details?id=$packageName"
            else "https://www.appsite.example/web/app"
        }

    val deviceInfo: JSONObject
        get() {
            val obj = JSONObject()
                .put("version", try {
                    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                } catch (_: PackageManager.NameNotFoundException) { "" })
                .put("platform", "android")
                .put("build", config["build"] ?: "")

            // Nome del dispositivo leggibile dall'utente: prova il nome impostato
            // dall'utente nelle impostazioni; se manca o è vuoto usa il modello. Se il
            // modello inizia già con il produttore (es. "Samsung SM-..."), non lo
            // mettiamo di nuovo davanti.
            val name = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                ?.takeUnless { it.isBlank() }
                ?: run {
                    val model = Build.MODEL ?: ""
                    val manufacturer = Build.MANUFACTURER ?: ""
                    // Example: MANUFACTURER "Google" with MODEL "Pixel 7" gives "Google Pixel 7".
                    // An empty manufacturer always matches startsWith, so the model alone is used.
                    if (model.startsWith(manufacturer, ignoreCase = true)) model
                    else "$manufacturer $model".trim()
                }
            obj.put("device", name)
            return obj
        }

    companion object {
        lateinit var instance: EsApp

        /** URL del sito, senza barra finale. */
        val baseUrl: String
            get() = System.getProperty("es.baseUrl", "https://www.appsite.example").trimEnd('/')

        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())

        /** Lingua dell'app: segue quella di sistema. */
        @JvmStatic @get:JvmName("language")
        val language: String
            get() {
                val code = java.util.Locale.getDefault().language
                // Evaluated on every access, so it follows a change of system locale. Every
                // language other than Italian maps to "en".
                return if (code == "it") "it" else "en"
            }

        /** Restituisce la stringa giusta a seconda della lingua. */
        @JvmStatic
        fun localized(it: String, en: String): String =
            if (language == "it") it else en
    }
}
