/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is saved in the ComandaPlusPrefs
 * preferences and re-subscribed to the loja_<saved_subdomain> topic, and each incoming message
 * becomes a local notification. onMessageReceived first rebuilds the notification channel, then
 * takes title and body from the notification payload or, only when that is absent, from the data
 * map, and passes them to showNotification. showNotification posts on the same channel id that the
 * channel builder creates.
 */
package plus.comanda

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d("FCM", "Novo token gerado")
        // This is the same preferences file and saved_subdomain key that BootReceiver reads.
        val prefs = getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("fcm_token", token).apply()

        // Re-inscreve no tópico loja_<saved_subdomain> com o novo token.
        val subdominio = prefs.getString("saved_subdomain", null)
        // A null or empty subdomain means no store topic, so only the token is saved.
        if (!subdominio.isNullOrEmpty()) {
            val topic = "loja_$subdominio"
            Log.d("FCM", "onNewToken: Subscribe no topic $topic")
            // The subscription runs asynchronously, and its result is only logged, with no retry.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d("FCM", "✓ Subscribe em $topic após novo token")
                    } else {
                        Log.w("FCM", "✗ Falha ao subscribe em $topic após novo token")
                    }
                }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FCM", "Mensagem recebida de: ${remoteMessage.from}")

        // Garante que o canal exista ao receber qualquer notificação
        createNotificationChannel()

        val payload = remoteMessage.notification
        if (payload != null) {
            // A missing title falls back to "Comanda+" and a missing body to an empty text.
            val title = payload.title ?: "Comanda+"
            val body = payload.body ?: ""
            showNotification(title, body)
        }

        // Mensagem só de dados: título e corpo vêm do mapa data
        if (remoteMessage.notification == null) {
            // This is exclusive with the branch above. An empty data map shows nothing. "body"
            // wins over "message": {"message":"Pedido 12"} gives title "Comanda+" and body "Pedido
            // 12".
            remoteMessage.data.let { data ->
                if (data.isNotEmpty()) {
                    val title = data["title"] ?: "Comanda+"
                    val body = data["body"] ?: data["message"] ?: ""
                    showNotification(title, body)
                }
            }
        }
    }

    /**
     * Runs on every message. Android keeps a channel's sound and importance once it is created, so
     * new settings need a new id such as the V2 one.
     */
    private fun createNotificationChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Apaga o canal antigo
        try { notificationManager.deleteNotificationChannel("COMANDA_PLUS_CHANNEL") } catch (_: Exception) {}

        val soundUri = Uri.parse("android.resource://${packageName}/${R.raw.notify}")
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        val channel = NotificationChannel(
            "COMANDA_PLUS_CHANNEL_V2",
            "Alertas Comanda+",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de pedidos, chamados e atendimentos"
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            // No delay, 300 ms vibration, 200 ms pause, 300 ms vibration.
            vibrationPattern = longArrayOf(0, 300, 200, 300)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun showNotification(title: String, body: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP hands the intent to an existing top MainActivity instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
        }

        // The time-based request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite earlier ones.
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = Uri.parse("android.resource://${packageName}/${R.raw.notify}")

        // On devices with channels, the channel's sound and vibration govern, and these builder
        // settings matter only on older versions.
        val builder = NotificationCompat.Builder(this, "COMANDA_PLUS_CHANNEL_V2")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 300, 200, 300))

        try {
            // A time-based id posts each message separately instead of replacing the last one. A
            // SecurityException drops the notification and is only logged.
            NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), builder.build())
        } catch (_: SecurityException) {
            Log.e("FCM", "Sem permissão para notificar")
        }
    }
}
