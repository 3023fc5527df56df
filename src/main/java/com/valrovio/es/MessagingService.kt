/*
 * Handles incoming FCM messages and token refreshes. onMessageReceived turns the "payload" data
 * string into JSON and hands it to RootActivity.pendingOpener on the main thread. Only then does
 * it check the notification permission. It builds a notification whose tap opens MainActivity with
 * the payload attached. When the payload names a sender, it downloads the sender's logo and draws
 * it into a badge and an adaptive icon. It then switches the notification to a messaging style and
 * links it to a long-lived dynamic shortcut. onNewToken writes the new token to the same config
 * key that EsApp.registerPushToken uses.
 */
package com.valrovio.es

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import util.AppLog

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Riceve i push FCM: mostra la notifica e registra il token aggiornato.
 */
class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing or malformed payload becomes an empty object, so every later optString returns
        // "" instead of throwing.
        val payloadObj = try {
            JSONObject(data["payload"] ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }

        // Il server manda data.title/data.body; in mancanza si usa il blocco notification.
        var title: String? = data["title"]
        // Only a missing data title falls back to the notification block; an empty data title is
        // kept as it is. The body follows the same rule.
        if (title == null) {
            title = message.notification?.title ?: ""
        }
        var body: String = data["body"] ?: (message.notification?.body ?: "")

        AppLog.log("push: ricevuta $title")
        // Posted before the permission check, so the open handler still gets the payload when no
        // notification is shown. If pendingOpener is null, nothing happens.
        EsApp.mainHandler.post { RootActivity.pendingOpener?.invoke(payloadObj) }

        // Senza permesso per le notifiche non mostriamo niente.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("appsite", "push: notifiche non autorizzate")
            return
        }

        // Apre l'app sul messaggio; il request code deriva dal campo "t" del payload.
        val msgType = payloadObj.optString("t")
        // Messages with the same "t" share one request code. FLAG_UPDATE_CURRENT then refreshes
        // the extras of the existing PendingIntent, and notify with that id replaces the earlier
        // notification. Without "t", the current time makes a new key for each message.
        val key = if (msgType.isNotEmpty()) msgType else System.currentTimeMillis().toString()
        val reqCode = key.hashCode()
        val intent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("com.valrovio.es.payload", payloadObj.toString())
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        val pending = PendingIntent.getActivity(
            this, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(
            this, getString(R.string.notification_channel)
        )
            .setSmallIcon(R.drawable.fcm_icon)          // icona della notifica
            .setColor(android.graphics.Color.BLACK)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))

        // Conversation + shortcut dinamico con il logo del mittente.
        // Il payload deve portare senderName (più senderImage/senderColor) per attivarlo.
        val senderName = payloadObj.optString("senderName")
        if (senderName.isNotEmpty()) {
            val iconUri = payloadObj.optString("senderImage")
            val hex = payloadObj.optString("senderColor")

            // Scarica il logo come Bitmap su thread secondario (il Service è già fuori
            // dal main thread) e prepara l'icona: logo centrato su quadrato di sfondo.
            var logo: Bitmap? = null
            // Only http or https addresses are fetched; otherwise logo stays null, and so do the
            // badge and senderIcon.
            if (iconUri.startsWith("http")) {
                try {
                    val conn = URL(iconUri).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    try {
                        if (conn.responseCode in 200..299) {
                            // decodeStream returns null for data it cannot decode, which leaves
                            // logo null.
                            logo = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                        }
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    Log.d("appsite", "push: logo non scaricato ${e.message}"); logo = null
                }
            }
            var badge: Bitmap? = null
            if (logo != null) {
                var bg: Int? = null
                if (hex.isNotEmpty()) {
                    try {
                        // Accepts the colour with or without a leading '#'. An invalid value gives
                        // a white background and the smaller margin.
                        bg = android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
                    } catch (e: Exception) { bg = null }
                }

                val size = 192
                val made = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val c = Canvas(made)
                c.drawColor(bg ?: android.graphics.Color.WHITE)
                // Contain con margine: manteniamo le proporzioni del logo.
                val marginPct = if (bg == null) 0.12f else 0.2f
                val inner = size - size * marginPct * 2
                // Example without a colour: inner = 192 − 2·23.04 = 145.92. A 400×200 logo gives
                // scale = min(0.3648, 0.7296) = 0.3648, so dw = 145, dh = 72, left = 23, top = 60.
                // With a colour the margin is 0.2, so inner = 115.2.
                val scale = minOf(inner / logo.width, inner / logo.height)
                val dw = (logo.width * scale).toInt()
                val dh = (logo.height * scale).toInt()
                val left = (size - dw) / 2
                val top = (size - dh) / 2
                c.drawBitmap(logo, null, android.graphics.Rect(left, top, left + dw, top + dh), null)

                badge = made
            }

            // Icona adattiva: il riquadro col logo è centrato su uno sfondo del suo colore.
            var senderIcon: IconCompat? = null
            if (badge != null) {
                val fg = 288
                val canvas = Bitmap.createBitmap(fg, fg, Bitmap.Config.ARGB_8888)
                val c = Canvas(canvas)
                // The scaled logo always stays inside the margin, so the corner pixel is the
                // background fill, white or the sender colour.
                val bgColor = badge.getPixel(0, 0) // colore del riquadro (proporzioni invariate)
                c.drawColor(bgColor)
                // pad = 48. The 192 badge fills two thirds of the 288 bitmap, the inner share that
                // adaptive icon masks leave visible.
                val pad = (fg - 192) / 2 // logo 192 centrato
                c.drawBitmap(badge, pad.toFloat(), pad.toFloat(), null)

                senderIcon = IconCompat.createWithAdaptiveBitmap(canvas)
            }

            // id del mittente e della conversazione, con ripiego sul nome del mittente.
            var shortcutId = payloadObj.optString("senderId")
            // Fallback chain: conversationId, then senderId, then senderName. It keeps both ids
            // non-empty whenever this branch runs.
            if (shortcutId.isEmpty()) shortcutId = senderName
            var convId = payloadObj.optString("conversationId")
            if (convId.isEmpty()) convId = shortcutId

            val sender = Person.Builder()
                .setName(senderName)
                .setIcon(senderIcon)
                .setKey(shortcutId)
                .build()
            val me = Person.Builder().setName(EsApp.localized("Io", "Me")).build()
            // Replaces the BigTextStyle set above, so the body now shows as one message from
            // sender.
            notificationBuilder.setStyle(
                NotificationCompat.MessagingStyle(me).addMessage(
                    NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), sender)))
            // Il titolo diventa il nome del mittente.
            notificationBuilder.setContentTitle(senderName)

            // Shortcut dinamico: registra la conversazione col logo.
            try {
                // Pushing the same convId again updates the existing shortcut. Long-lived
                // shortcuts are what Android requires for a notification to appear as a
                // conversation. Without a logo, the launcher icon is used.
                val shortcut = ShortcutInfoCompat.Builder(this, convId)
                    .setLongLived(true)
                    .setShortLabel(senderName)
                    .setPerson(sender)
                    .setIcon(senderIcon ?: IconCompat.createWithResource(resources, packageName, R.mipmap.ic_launcher))
                    .setIntent(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW))
                    .build()
                ShortcutManagerCompat.pushDynamicShortcut(this, shortcut)
                // Set only after the push succeeds, so the notification refers to a shortcut only
                // when it was registered.
                notificationBuilder.setShortcutId(convId)
            } catch (e: Exception) {
                Log.d("appsite", "push: conversazione non creata ${e.message}")
            }
        }

        try {
            // reqCode also serves as the notification id, which gives the replace-by-type
            // behaviour described at the request code.
            NotificationManagerCompat.from(this).notify(reqCode, notificationBuilder.build())
        } catch (e: SecurityException) {
            Log.d("appsite", "push: notifica non mostrata ${e.message}")
        }
    }

    override fun onNewToken(token: String) {
        Log.d("appsite", "push: nuovo token")
        // Application.onCreate runs before any service is created, so instance and config are
        // already set here.
        EsApp.instance.config["pushToken"] = token
    }
}
