/*
 * Bridges a WebView page and native Android: methods marked @JavascriptInterface let the page's
 * JavaScript call into the app, and native events return to the page as JavaScript calls to
 * optional handlers on window.comanda. Construction creates the notification channel, binds
 * PrintForegroundService and wires the UpdateManager callbacks. The print-service callbacks are
 * wired later, once the binding connects. Until then, print queries fall back to defaults such as
 * "false", "[]" or "{}". Domain, account and token values share one SharedPreferences file with
 * reload(), and destroyPrintService() tears down the binding, executor and UpdateManager.
 */
package plus.comanda

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * webView may be null, in which case every event pushed to the page is dropped, because each post
 * goes through webView?. Methods called from JavaScript run on a WebView background thread rather
 * than the main thread, which is why UI work below is posted to the main looper.
 */
class WebAppInterface(
    private val context: Context,
    private val webView: WebView? = null
) {

    /**
     * Same file name that reload() opens directly, so both read the same saved_subdomain.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
    /**
     * Serves as both the notification id and the PendingIntent request code, starting at 1000 and
     * advancing after each notification.
     */
    private var notificationIdCounter = 1000

    /**
     * Written from JavaScript calls on a non-main thread; volatile makes each write visible to
     * readers on other threads.
     */
    @Volatile var shouldInterceptBack = false
    @Volatile var shouldMinimize = false
    
    /**
     * Invoked on the thread of the JavaScript call right after a back flag changes, so a listener
     * that touches views must post to the main thread itself.
     */
    var onBackStateChanged: (() -> Unit)? = null

    companion object {
        private const val TAG = "WebAppInterface"
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each bridge method that
     * needs the print service reaches it with ?. and returns a default when it is null.
     */
    private var printForegroundService: PrintForegroundService? = null
    /**
     * Taken from bindService's return value in init and used by destroyPrintService to decide
     * whether unbindService is due; onServiceDisconnected leaves it true because the binding stays
     * registered until unbind.
     */
    private var isBound = false
    /**
     * A single thread runs the blocking print jobs, so network and Bluetooth prints never overlap,
     * and each caller waits on get() until its own job ends.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val updateManager = UpdateManager(context)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "Conectado ao PrintForegroundService")
            val binder = service as PrintForegroundService.LocalBinder
            printForegroundService = binder.getService()
            isBound = true
            // Must run after printForegroundService is assigned, since it reads that field; a
            // reconnection registers the handlers again on the new instance.
            setupPrintServiceCallbacks()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, "Desconectado do PrintForegroundService")
            printForegroundService = null
        }
    }

    /**
     * bindService is asynchronous, so printForegroundService is still null when construction
     * finishes; the channel exists before any showNotification call can use it.
     */
    init {
        createNotificationChannel()
        val intent = Intent(context, PrintForegroundService::class.java)
        isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        setupUpdateManagerCallbacks()
    }

    private fun setupUpdateManagerCallbacks() {
        // Each callback posts to the WebView before evaluateJavascript, which must run on the UI
        // thread, and the window.comanda guard makes the call a no-op when the page defines no
        // handler. The update info is inlined as an object literal, not as a string.
        updateManager.onUpdateAvailable = { updateInfo ->
            Log.d(TAG, "Atualização disponível: ${updateInfo.getString("versionName")}")
            val json = updateInfo.toString()
            val jsonEscaped = json.replace("'", "\\'")
            webView?.post {
                webView.evaluateJavascript(
                    "if (window.comanda && window.comanda.onUpdateAvailable) { window.comanda.onUpdateAvailable($jsonEscaped); }",
                    null
                )
            }
        }

        // progress, downloaded and total go into the script as bare number literals.
        updateManager.onDownloadProgress = { progress, downloaded, total ->
            webView?.post {
                webView.evaluateJavascript(
                    "if (window.comanda && window.comanda.onUpdateProgress) { window.comanda.onUpdateProgress($progress, $downloaded, $total); }",
                    null
                )
            }
        }

        // The path is passed inside single quotes; null becomes an empty string and each single
        // quote gets a backslash, e.g. it's becomes 'it\'s'.
        updateManager.onDownloadComplete = { success, filePath ->
            val escapedPath = filePath?.replace("'", "\\'") ?: ""
            webView?.post {
                webView.evaluateJavascript(
                    "if (window.comanda && window.comanda.onUpdateDownloaded) { window.comanda.onUpdateDownloaded($success, '$escapedPath'); }",
                    null
                )
            }
        }
    }

    /**
     * Does nothing if the service or its print service is not available yet; called from
     * onServiceConnected.
     */
    private fun setupPrintServiceCallbacks() {
        printForegroundService?.getPrintService()?.let { service ->
            service.onJobProcessed = { jobId, success, message ->
                Log.d(TAG, "Job #$jobId processado: success=$success, msg=$message")
                val status = if (success) "done" else "error"
                val quotedMessage = JSONObject.quote(message)
                
                webView?.post {
                    // JSONObject.quote returns a double-quoted, escaped literal, so the message is
                    // inserted without extra quotes; status is done or error.
                    webView.evaluateJavascript(
                        "if (window.comanda && window.comanda.onPrintJobProcessed) { window.comanda.onPrintJobProcessed($jobId, '$status', $quotedMessage); }",
                        null
                    )
                }
            }

            service.onPollingStatusChanged = { isActive ->
                Log.d(TAG, "Polling status mudou: isActive=$isActive")
                webView?.post {
                    webView.evaluateJavascript(
                        "if (window.comanda && window.comanda.onPrintPollingChanged) { window.comanda.onPrintPollingChanged($isActive); }",
                        null
                    )
                }
            }
            
            service.onAgentStatusChanged = { status ->
                Log.d(TAG, "Status do agente mudou: $status")
                webView?.post {
                    webView.evaluateJavascript(
                        "if (window.comanda && window.comanda.onAgentStatusChanged) { window.comanda.onAgentStatusChanged('$status'); }",
                        null
                    )
                }
            }
            
            service.onHeartbeatFailed = { attempts, maxAttempts ->
                Log.d(TAG, "Heartbeat falhou: $attempts/$maxAttempts")
                webView?.post {
                    webView.evaluateJavascript(
                        "if (window.comanda && window.comanda.onHeartbeatFailed) { window.comanda.onHeartbeatFailed($attempts, $maxAttempts); }",
                        null
                    )
                }
            }
            
            // The boolean is mapped to active or inactive, the same words getPrintMode returns as
            // its fallback; queueCount goes in as a number.
            service.onPrintingModeChanged = { isActive, queueCount ->
                val status = if (isActive) "active" else "inactive"
                Log.d(TAG, "Modo de impressão mudou: $status (filas: $queueCount)")
                webView?.post {
                    webView.evaluateJavascript(
                        "if (window.comanda && window.comanda.onPrintingModeChanged) { window.comanda.onPrintingModeChanged('$status', $queueCount); }",
                        null
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun hardReset() {
        // Posted to the main looper because the call arrives off the UI thread; nothing happens if
        // context is not a MainActivity.
        Handler(Looper.getMainLooper()).post {
            (context as? MainActivity)?.hardReset()
        }
    }

    /**
     * A channel's sound and vibration are fixed once it exists, and creating a channel with an
     * existing id keeps those settings, so new settings need a new id; the delete of the older id
     * is wrapped so a failure there is ignored.
     */
    private fun createNotificationChannel() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Deleta configuração antiga
        try { notificationManager.deleteNotificationChannel("COMANDA_PLUS_CHANNEL") } catch (e: Exception) {}

        // The android.resource URI points at the notify sound bundled in res/raw.
        val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.notify}")
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Title and description in Portuguese for the notification channel
        val channel = NotificationChannel(
            "COMANDA_PLUS_CHANNEL_V2",
            "Alertas Comanda+",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de pedidos, chamados e atendimentos"
            setSound(soundUri, audioAttributes)
            // The pattern waits 0 ms, vibrates 300, pauses 200 and vibrates 300; on Android O and
            // later the channel's sound and vibration apply rather than the builder's.
            enableVibration(true)
            // Padrão de vibração
            vibrationPattern = longArrayOf(0, 300, 200, 300)
        }
        notificationManager.createNotificationChannel(channel)
    }

    @JavascriptInterface
    fun reload() {
        // Reads the domain fresh on each call and loads the panel for it, or the start page when
        // it is null or blank; the view comes from the activity's layout, so this works even when
        // this bridge's webView is null.
        Handler(Looper.getMainLooper()).post {
            val activity = context as? MainActivity
            val mainWebView = activity?.findViewById<WebView>(R.id.webview)
            val savedDomain = context.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
                .getString("saved_subdomain", null)

            if (!savedDomain.isNullOrBlank()) {
                mainWebView?.loadUrl("https://$savedDomain.comanda.plus/painel.php")
            } else {
                mainWebView?.loadUrl("https://comanda.plus/start.php")
            }
        }
    }

    /**
     * The flag is set before onBackStateChanged runs so the listener sees the new value.
     */
    @JavascriptInterface
    fun setBackHandler(enable: Boolean) {
        Log.i(TAG, "[Back Handler] setBackHandler chamado: enable=$enable")
        shouldInterceptBack = enable
        onBackStateChanged?.invoke()
    }

    @JavascriptInterface
    fun setBackMinimize(enable: Boolean) {
        Log.i(TAG, "[Back Handler] setBackMinimize chamado: enable=$enable")
        shouldMinimize = enable
        onBackStateChanged?.invoke()
    }

    /**
     * Stored as given without parsing; getAccountsJson returns null until something is saved.
     */
    @JavascriptInterface
    fun saveAccountsJson(accountsJson: String) {
        prefs.edit().putString("comanda_accounts_json", accountsJson).apply()
    }

    @JavascriptInterface
    fun getAccountsJson(): String? {
        return prefs.getString("comanda_accounts_json", null)
    }

    /**
     * Only reads fcm_token; nothing in this class writes it.
     */
    @JavascriptInterface
    fun getFcmToken(): String? {
        return prefs.getString("fcm_token", null)
    }

    @JavascriptInterface
    fun saveDomain(domain: String) {
        Log.i(TAG, "saveDomain: $domain")
        prefs.edit().putString("saved_subdomain", domain).apply()

        // Auto-start print service after domain is saved
        Log.i(TAG, "Iniciando serviço de impressão automaticamente para: $domain")
        // A stop intent goes out before the start intent, so the service gets the new subdomain
        // after any current polling has been told to stop.
        stopPrintService()
        startPrintService(domain)

        // Mostrar aviso de otimização de bateria, se necessário
        Handler(Looper.getMainLooper()).post {
            (context as? MainActivity)?.mostrarAvisoBateriaSeNecessario()
        }
    }

    @JavascriptInterface
    fun getDomain(): String? {
        return prefs.getString("saved_subdomain", null)
    }

    @JavascriptInterface
    fun clearDomain() {
        Log.i(TAG, "clearDomain: Limpando domínio e parando serviços")
        // The domain is read before it is removed because the topic name comes from it, e.g.
        // domain abc unsubscribes from loja_abc. The unsubscribe is asynchronous and a failure
        // only logs, so the removal and stop below happen either way.
        val domain = prefs.getString("saved_subdomain", null)
        if (!domain.isNullOrBlank()) {
            val topic = "loja_$domain"
            Log.i(TAG, "clearDomain: Desinscrevendo do tópico FCM: $topic")
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnSuccessListener {
                    Log.i(TAG, "✓ Desinscrito do tópico $topic")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "✗ Erro ao desinscrever do tópico $topic: ${e.message}")
                }
        }
        prefs.edit().remove("saved_subdomain").apply()
        stopPrintService()
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun showNotification(title: String, body: String) {
        // Returns silently without the POST_NOTIFICATIONS grant.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            // SINGLE_TOP reuses a MainActivity already at the top of the stack, and the extra
            // marks the launch as coming from a notification.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
        }
        // Using the counter as request code gives each notification its own PendingIntent instead
        // of FLAG_UPDATE_CURRENT overwriting a shared one.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationIdCounter, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Usar som customizado (R.raw.notify)
        val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.notify}")

        val builder = NotificationCompat.Builder(context, "COMANDA_PLUS_CHANNEL_V2")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 300, 200, 300))
        // Post-increment: the first notification gets id 1000, the next 1001, so earlier
        // notifications are not replaced.
        notificationManager.notify(notificationIdCounter++, builder.build())
    }

    @JavascriptInterface
    fun startPrintPolling(subdomain: String) {
        startPrintService(subdomain)
    }

    @JavascriptInterface
    fun stopPrintPolling() {
        stopPrintService()
    }

    @JavascriptInterface
    fun pausePrintPolling() {
        Log.i(TAG, "pausePrintPolling")
        // pause and resume only reach a connected service; before connection the call is dropped
        // silently.
        printForegroundService?.getPrintService()?.pausePolling()
    }

    @JavascriptInterface
    fun resumePrintPolling() {
        Log.i(TAG, "resumePrintPolling")
        printForegroundService?.getPrintService()?.resumePolling()
    }

    @JavascriptInterface
    fun printToNetwork(ip: String, port: Int, base64Data: String): String {
        Log.i(TAG, "printToNetwork: ip=$ip, port=$port")
        // Returns "false" when unbound. Otherwise the job is queued on the single-thread executor
        // and get() blocks this JavaScript thread until it ends, returning the job's result via
        // toString(). Any exception, including one thrown inside the job and wrapped by get() or a
        // rejection after shutdown, also yields "false".
        val service = printForegroundService?.getPrintService() ?: return "false"
        return try {
            executor.submit(Callable { service.printToNetwork(ip, port, base64Data) }).get().toString()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir na rede: ${e.message}")
            "false"
        }
    }

    @JavascriptInterface
    fun printToBluetooth(address: String, base64Data: String): String {
        Log.i(TAG, "printToBluetooth: address=$address")
        val service = printForegroundService?.getPrintService() ?: return "false"
        return try {
            // Same blocking pattern as printToNetwork, sharing its executor, so a Bluetooth job
            // waits behind any queued network job.
            executor.submit(Callable { service.printToBluetooth(address, base64Data) }).get().toString()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir via Bluetooth: ${e.message}")
            "false"
        }
    }

    @JavascriptInterface
    fun getBluetoothDevices(): String {
        Log.i(TAG, "getBluetoothDevices")
        // The service result is converted with toString for JavaScript, and "[]" is returned when
        // unbound.
        return printForegroundService?.getPrintService()?.getPairedBluetoothDevices()?.toString() ?: "[]"
    }

    @JavascriptInterface
    fun isBluetoothAvailable(): String {
        return printForegroundService?.getPrintService()?.isBluetoothAvailable()?.toString() ?: "false"
    }

    @JavascriptInterface
    fun isPrintPollingActive(): String {
        return printForegroundService?.getPrintService()?.isPollingActive()?.toString() ?: "false"
    }

    // Verifica se a impressão está habilitada
    @JavascriptInterface
    fun isPrintingEnabled(): String {
        return printForegroundService?.getPrintService()?.isPrintingEnabled()?.toString() ?: "false"
    }

    @JavascriptInterface
    fun getPrintMode(): String {
        return printForegroundService?.getPrintService()?.getPrintMode() ?: "inactive"
    }

    @JavascriptInterface
    fun getPrintAgentInfo(): String {
        return printForegroundService?.getPrintService()?.getAgentInfo()?.toString() ?: "{}"
    }

    @JavascriptInterface
    fun getAgentId(): String {
        // Falls back to the cached print_agent_id preference when the service is unbound or
        // returns null, and to an empty string when that is missing too.
        return printForegroundService?.getPrintService()?.getAgentId()
            ?: prefs.getString("print_agent_id", "") ?: ""
    }

    @JavascriptInterface
    fun getPrintQueues(): String {
        return printForegroundService?.getPrintService()?.getQueues()?.toString() ?: "[]"
    }

    @JavascriptInterface
    fun forceSyncQueues() {
        printForegroundService?.getPrintService()?.forceSyncQueues()
    }

    @JavascriptInterface
    fun forceHeartbeat() {
        printForegroundService?.getPrintService()?.forceHeartbeat()
    }

    fun startPrintService(subdomain: String) {
        Log.i(TAG, "Iniciando Foreground Service para: $subdomain")
        val intent = Intent(context, PrintForegroundService::class.java).apply {
            action = PrintForegroundService.ACTION_START_POLLING
            putExtra(PrintForegroundService.EXTRA_SUBDOMAIN, subdomain)
        }
        // A service started this way must call startForeground within a few seconds, or the system
        // stops it with an error.
        context.startForegroundService(intent)
    }

    fun stopPrintService() {
        Log.i(TAG, "Parando Foreground Service")
        val intent = Intent(context, PrintForegroundService::class.java).apply {
            action = PrintForegroundService.ACTION_STOP_POLLING
        }
        // Sends the stop action through startService rather than calling stopService, so the
        // service receives and handles the stop itself.
        context.startService(intent)
    }

    /**
     * Call once when the owner is finished. After shutdown the executor rejects new jobs, so the
     * print methods return "false" through their catch.
     */
    fun destroyPrintService() {
        if (isBound) {
            context.unbindService(connection)
            isBound = false
        }
        executor.shutdown()
        updateManager.destroy()
    }

    // ===== Auto-Update Methods =====

    @JavascriptInterface
    fun checkForUpdate(): String {
        // Blocks the calling JavaScript thread for up to 20 seconds. If the callback arrives in
        // time, result becomes the update JSON, or updateAvailable false when the info is null. If
        // the wait runs out, the initial checking true value is returned, and a later callback
        // only changes the local variable.
        Log.i(TAG, "checkForUpdate chamado")
        // A verificação é assíncrona; espera o resultado (no máximo 20s)
        // com um CountDownLatch para devolver uma string JSON síncrona.
        
        var result: String = "{\"updateAvailable\": false, \"checking\": true}"
        val latch = CountDownLatch(1)
        
        updateManager.checkForUpdate { updateInfo ->
            result = updateInfo?.toString() ?: "{\"updateAvailable\": false}"
            latch.countDown()
        }
        
        try {
            // await's boolean result is ignored; whether the callback ran shows only in result.
            latch.await(20, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.e(TAG, "Timeout ao verificar atualização")
        }
        
        return result
    }

    @JavascriptInterface
    fun downloadUpdate(downloadUrl: String, versionName: String): Long {
        Log.i(TAG, "downloadUpdate chamado: $versionName")
        // Returns UpdateManager's Long unchanged; progress and completion reach the page later
        // through the callbacks wired in setupUpdateManagerCallbacks.
        return updateManager.downloadUpdate(downloadUrl, versionName)
    }

    @JavascriptInterface
    fun getDownloadProgress(): String {
        return updateManager.getDownloadProgress().toString()
    }

    @JavascriptInterface
    fun cancelDownload(): String {
        Log.i(TAG, "cancelDownload chamado")
        return updateManager.cancelDownload().toString()
    }

    @JavascriptInterface
    fun installUpdate(apkUri: String): String {
        Log.i(TAG, "installUpdate chamado: $apkUri")
        return updateManager.installUpdate(apkUri).toString()
    }

    @JavascriptInterface
    fun getLocalVersion(): String {
        return updateManager.getLocalVersionInfo().toString()
    }
    
    /**
     * Not exposed to JavaScript; native callers start it, and stopAutoUpdateChecker is its
     * counterpart.
     */
    fun startAutoUpdateChecker() {
        updateManager.startAutoUpdateChecker()
    }
    
    fun stopAutoUpdateChecker() {
        updateManager.stopAutoUpdateChecker()
    }
}
