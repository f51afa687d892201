/*
 * Runs an Android foreground service that keeps a PrintService polling a store's subdomain while
 * the device stays awake. onCreate builds the PrintService and the notification channel. Each
 * onStartCommand reads the stored saved_subdomain and passes it, with the intent's action and
 * extra, to ReligarRegras.comandoNoStart, which answers Ligar, Desligar or Nada. Ligar promotes
 * the service to the foreground, starts the wake lock and then starts polling, and Desligar undoes
 * the same steps. The partial wake lock is taken with a timeout and re-acquired by
 * RenovadorWakeLock through a main-looper Handler, and a bound client reaches the PrintService
 * through LocalBinder.
 */
package plus.comanda

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class PrintForegroundService : Service() {

    companion object {
        const val TAG = "PrintForegroundService"
        const val CHANNEL_ID = "PrintServiceChannel"
        /**
         * One ID for every startForeground call, so a later call replaces the shown notification
         * instead of adding a second one.
         */
        const val NOTIFICATION_ID = 999
        
        const val ACTION_START_POLLING = "plus.comanda.action.START_POLLING"
        const val ACTION_STOP_POLLING = "plus.comanda.action.STOP_POLLING"
        const val EXTRA_SUBDOMAIN = "plus.comanda.extra.SUBDOMAIN"

        const val WAKELOCK_TAG = "ComandaPlus::PrintService"
    }

    private val binder = LocalBinder()
    private var printService: PrintService? = null
    /**
     * Null until onCreate runs; bound clients reach it through LocalBinder.getService().
     */
    fun getPrintService(): PrintService? = printService

    // Wake lock para manter o dispositivo acordado
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Renewal runnables are posted to the main looper, so each re-acquire runs on the main thread.
     */
    private val handlerWakeLock = Handler(Looper.getMainLooper())
    /**
     * Holds only the most recently posted runnable, which cancelarAgendado removes from the
     * handler.
     */
    private var tarefaRenovacao: Runnable? = null

    // Renovador do wake lock, agendado com handlerWakeLock.postDelayed.
    private val renovador = RenovadorWakeLock(
        adquirir = ::adquirirWakeLockPor,
        agendar = { delayMs, tarefa ->
            val r = Runnable { tarefa() }
            tarefaRenovacao = r
            handlerWakeLock.postDelayed(r, delayMs)
        },
        cancelarAgendado = {
            tarefaRenovacao?.let { handlerWakeLock.removeCallbacks(it) }
            tarefaRenovacao = null
        }
    )

    inner class LocalBinder : Binder() {
        fun getService(): PrintForegroundService = this@PrintForegroundService
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service Created")

        printService = PrintService(this)
        createNotificationChannel()
    }

    // Dirige o polling pelo intent (liga: subdomain; desliga: stop). Recriado sem intent,
    // religa pelo saved_subdomain. A decisão fica em ReligarRegras.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d(TAG, "onStartCommand: $action")

        // Used only when the intent is null; for example a saved value of " loja " becomes
        // Ligar("loja") after trimming, while a blank value gives Nada.
        val savedSubdomain =
            getSharedPreferences("ComandaPlusPrefs", MODE_PRIVATE).getString("saved_subdomain", null)

        val subdominio = intent?.getStringExtra(EXTRA_SUBDOMAIN)
        val comando = ReligarRegras.comandoNoStart(
            intentNulo = intent == null,
            acao = action,
            extraSubdominio = subdominio,
            savedSubdomain = savedSubdomain,
            acaoLigar = ACTION_START_POLLING,
            acaoDesligar = ACTION_STOP_POLLING
        )
        if (intent == null) {
            Log.i(TAG, "Recriado sem intent (START_STICKY): " +
                if (comando is ReligarRegras.Comando.Ligar) "religando pelo saved_subdomain" else "sem saved_subdomain, parando")
        }
        when (comando) {
            is ReligarRegras.Comando.Ligar -> {
                val sub = comando.subdominio
                // Se não deu pra promover a foreground, não há como manter o polling —
                // aborta limpo em vez de deixar um serviço "de pé" em estado inconsistente.
                if (!startForegroundServiceCompat(sub)) {
                    // Returning START_NOT_STICKY keeps the system from recreating a service that
                    // could not reach the foreground.
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The wake lock is taken only after the foreground promotion succeeds, so a failed
                // promotion never leaves a lock held.
                acquireWakeLock()
                printService?.startPolling(sub)
            }
            ReligarRegras.Comando.Desligar -> {
                Log.d(TAG, "Parando serviço...")
                printService?.stopPolling()
                releaseWakeLock()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ReligarRegras.Comando.Nada -> {
                // A null intent with Nada means no store was saved, so the service stops rather
                // than waiting idle.
                if (intent == null) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                // START_POLLING (action LIGAR) sem subdomínio: saída determinística, sem
                // religar a partir do saved_subdomain.
                if (action == ACTION_START_POLLING) {
                    sairLimpo()
                    return START_NOT_STICKY
                }
            }
        }

        // Reached by Ligar, by Desligar and by Nada with any other action. An unknown action while
        // polling leaves polling and the wake lock unchanged.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        Log.d(TAG, "Service Destroyed")
        printService?.destroy()
        // releaseWakeLock also stops the renewal cycle, so no posted runnable can re-acquire the
        // lock after destruction.
        releaseWakeLock()
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        renovador.iniciar()
    }

    /**
     * The lock is created once and is not reference counted, so the hourly acquire calls do not
     * stack and one release frees it.
     */
    private fun adquirirWakeLockPor(timeoutMs: Long) {
        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKELOCK_TAG
            ).apply {
                setReferenceCounted(false)
            }
        }
        wakeLock?.acquire(timeoutMs)
        // With TIMEOUT_MS of 14,400,000 ms, 14,400,000 / 60,000 logs 240 min.
        Log.i(TAG, "✓ WakeLock adquirido/renovado por ${timeoutMs / 60_000} min")
    }

    private fun releaseWakeLock() {
        // Renewal is stopped before release, so a pending runnable cannot take the lock again
        // afterwards.
        renovador.parar()
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "✓ WakeLock liberado")
            }
        }
        // Clearing the field makes the next adquirirWakeLockPor build a new lock.
        wakeLock = null
    }

    // Saída limpa para um START sem loja: não religa pelo saved_subdomain e não chama
    // stopPolling(). startForegroundServiceCompat() é best-effort.
    private fun sairLimpo() {
        Log.i(TAG, "START sem loja: saindo limpo")
        // Best-effort: se o startForeground recusar, o stopSelf abaixo encerra mesmo assim.
        startForegroundServiceCompat(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startForegroundServiceCompat(subdomain: String?): Boolean {
        // The intent opens MainActivity when the notification is tapped, and FLAG_IMMUTABLE stops
        // other apps from changing it.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Comanda+ Impressão")
            .setContentText(subdomain?.let { "Conectado a $it.comanda.plus" }
                ?: "Encerrando")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // Se o SO recusar o startForeground, a exceção é capturada e o chamador decide
        // como encerrar, em vez de derrubar o app.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // Below Android Q no type is passed, so 0 is used there.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0

        // Any exception becomes false, so each caller picks its own way to shut down.
        return try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                fgsType
            )
            true
        } catch (e: Exception) {
            // Não matar o app; só logar.
            Log.e(TAG, "startForeground(connectedDevice) recusado: ${e.message}", e)
            false
        }
    }

    private fun createNotificationChannel() {
        // Runs from onCreate, so the channel exists before any notification uses CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Serviço de Impressão Comanda+",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantém a conexão com o servidor de impressão ativa"
            setShowBadge(false)
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
}
