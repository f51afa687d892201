/*
 * Runs a local print agent that, once started for a subdomain, sends a heartbeat to the server,
 * learns which print queues exist, and polls every second for pending jobs only while at least one
 * queue exists. Each job's bytes go to a raw TCP printer or a paired Bluetooth printer, and the
 * job's status is reported back to the server. All timed work shares one three-thread scheduled
 * executor: the heartbeat loop, a 60-second queue check used while no queues exist, the one-second
 * job loop, and one-off job and resync tasks. Every server request is signed with an HMAC of the
 * current Unix second. Network reachability, failure counters and the circuit breaker are shared
 * across these tasks and decide whether a request is attempted at all. startPolling must run
 * first, because the request methods return early while the subdomain, agent ID and host fields
 * are still null.
 */
package plus.comanda

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serviço de Polling de Impressão - Agente Local
 * 
 * Faz polling 1x/segundo para buscar jobs de impressão
 * Envia para impressoras via TCP 9100 (rede) ou Bluetooth
 * Segurança: Header HMAC (X-Agent-Timestamp + X-Agent-Signature)
 */
class PrintService(private val context: Context) {
    
    /**
     * Times are in milliseconds. The backoff bounds clamp the doubling applied after temporary
     * heartbeat errors, so a value goes 1000, 2000, 4000 and so on, and stops at 60000. The
     * circuit breaker stops job fetches for 60 seconds once 5 counted fetch failures have built
     * up.
     */
    companion object {
        private const val TAG = "PrintService"
        /**
         * Used as a fixed delay, so the next job cycle starts one second after the previous cycle
         * finishes, not every wall-clock second.
         */
        private const val POLLING_INTERVAL_MS = 1000L // 1 segundo
        /**
         * Applies to connect and read on every HTTP request and to the TCP printer socket, so one
         * stalled step can hold a thread for about 10 seconds.
         */
        private const val NETWORK_TIMEOUT_MS = 10000
        private const val BLUETOOTH_TIMEOUT_MS = 10000
        /**
         * The stored agent ID is this prefix followed by a random UUID, which makes 41 characters.
         */
        private const val AGENT_ID_PREFIX = "AGNT-"
        private const val HEARTBEAT_INTERVAL_MS = 60000L // 60 segundos
        private const val BACKOFF_MIN_MS = 1000L
        private const val BACKOFF_MAX_MS = 60000L
        /**
         * Counted failures are HTTP 5xx responses, timeouts and DNS failures on the pending-jobs
         * request; other errors do not count.
         */
        private const val CIRCUIT_BREAKER_THRESHOLD = 5
        private const val CIRCUIT_BREAKER_TIMEOUT_MS = 60000L
        
        // Chave secreta para assinatura HMAC
        private const val AGENT_SECRET_KEY = "AGENT_SECRET_KEY_PLACEHOLDER"
        
        // UUID padrão SPP (Serial Port Profile) para Bluetooth
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
    
    /**
     * Three threads serve the heartbeat loop, the queue-check loop, the job loop and every one-off
     * job or resync task. Fixed-delay scheduling keeps each loop from overlapping its own previous
     * run. A Bluetooth job holds a thread for several seconds of deliberate sleeps.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(3)
    /**
     * Most listener callbacks raised from executor threads are posted through this handler, so
     * they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This store holds the persisted agent ID under the key "print_agent_id", so the ID survives
     * app restarts.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
    
    /**
     * These fields stay null until startPolling fills them. Each request method returns early when
     * a field it needs is missing. stopPolling leaves them set.
     */
    private var subdomain: String? = null
    private var agentId: String? = null
    private var hostname: String? = null
    private var osInfo: String? = null
    private var site: String? = null
    
    /**
     * This flag is marked volatile because startPolling and stopPolling write it while
     * updatePrintingMode reads it on executor threads.
     */
    @Volatile private var isPolling = false
    /**
     * Only the job cycle checks this flag. Heartbeats, queue checks and jobs already dispatched
     * keep running while paused.
     */
    private var isPaused = false
    /**
     * This concurrent set holds the IDs of jobs handed to a worker. The polling thread adds an ID
     * and the worker removes it, so a job the server returns again mid-print is not dispatched a
     * second time.
     */
    private val processingJobs = ConcurrentHashMap.newKeySet<Int>()
    
    // Polling futures
    private var pollingFuture: ScheduledFuture<*>? = null
    /**
     * The heartbeat handle and the queue-check handle are kept so that stop and mode changes can
     * cancel them. The queue-check handle is null while job polling is active.
     */
    private var heartbeatFuture: ScheduledFuture<*>? = null
    private var queueCheckFuture: ScheduledFuture<*>? = null
    
    // Smart Polling
    private var printingEnabled = false
    /**
     * The cache is replaced only by a successful sync, so a failed sync keeps the previous list.
     * Its length alone decides the printing mode.
     */
    private var queuesCache: JSONArray = JSONArray()
    
    // Proteção contra desconexão indevida (não expulsão)
    private var heartbeatFailures = 0
    /**
     * At this count of counted heartbeat failures, the status is reported as offline. The failures
     * are 403/404 responses, invalid-domain messages and DNS errors.
     */
    private val maxHeartbeatFailures = 3
    
    // Backoff inteligente
    private var fetchJobsBackoff = BACKOFF_MIN_MS
    /**
     * Consecutive counted fetch failures. A successful fetch resets it to 0, and so does the
     * circuit breaker timer.
     */
    private var fetchJobsFailures = 0
    /**
     * Doubled up to BACKOFF_MAX_MS on temporary heartbeat errors. It is reset to the minimum on a
     * successful heartbeat or when a network comes back online.
     */
    private var registerBackoff = BACKOFF_MIN_MS
    
    // Circuit Breaker
    private var circuitBreakerState = "closed" // closed | open
    private var circuitBreakerFailures = 0
    /**
     * One-shot task that closes the breaker 60 seconds after it opened. It is cancelled by
     * stopPolling.
     */
    private var circuitBreakerTimer: ScheduledFuture<*>? = null
    
    // Monitor de rede
    private var isNetworkOnline = true
    /**
     * Networks with internet capability that the callback currently reports as available.
     * isNetworkOnline turns false only when this set becomes empty.
     */
    private val redesDisponiveis = mutableSetOf<Network>()
    
    // Versão global para detectar mudanças
    private var lastQueuesUpdatedAt: String? = null
    
    // Callbacks
    var onAgentStatusChanged: ((String) -> Unit)? = null
    /**
     * Reports the new mode and the queue count, which is 0 when switching to inactive.
     */
    var onPrintingModeChanged: ((isActive: Boolean, queuesCount: Int) -> Unit)? = null
    var onPollingStatusChanged: ((isPolling: Boolean) -> Unit)? = null
    var onJobProcessed: ((jobId: Int, success: Boolean, message: String) -> Unit)? = null
    /**
     * Receives the current failure count and the limit, for example (2, 3) after the second
     * counted failure.
     */
    var onHeartbeatFailed: ((failures: Int, maxFailures: Int) -> Unit)? = null
    
    /**
     * Gera headers HMAC para autenticação da API
     */
    private fun buildAgentAuthHeaders(): Map<String, String> {
        // Whole seconds since the epoch, as a decimal string. For example, 12345678 ms gives
        // "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // A new Mac is created on each call because Mac instances are not thread-safe, and
        // requests are signed on several executor threads at once.
        val mac = Mac.getInstance("HmacSHA256")
        val secretKeySpec = SecretKeySpec(AGENT_SECRET_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKeySpec)
        // The signature covers only the timestamp string, not the URL or the request body.
        val signature = mac.doFinal(timestamp.toByteArray(Charsets.UTF_8))
        // Masking with 0xff makes a negative byte print as two digits, so -1 becomes "ff" rather
        // than "ffffffff". The 32-byte digest becomes 64 hex characters.
        val signatureHex = signature.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        
        return mapOf(
            "X-Agent-Timestamp" to timestamp,
            "X-Agent-Signature" to signatureHex
        )
    }
    
    /**
     * Configura headers de autenticação HMAC na conexão HTTP
     */
    private fun applyAgentAuthHeaders(conn: HttpURLConnection) {
        // This must run before the body is written, because writing the body opens the connection
        // and headers can no longer be set.
        buildAgentAuthHeaders().forEach { (key, value) -> conn.setRequestProperty(key, value) }
    }
    
    /**
     * Gera ou recupera agent ID
     */
    private fun ensureAgentId(): String {
        // A stored empty string counts as missing, so it is replaced with a new ID.
        val storedId = prefs.getString("print_agent_id", null)
        if (!storedId.isNullOrEmpty()) {
            return storedId
        }
        val newId = AGENT_ID_PREFIX + UUID.randomUUID().toString()
        // apply() writes the value asynchronously, and the new ID is returned without waiting for
        // the write to finish.
        prefs.edit().putString("print_agent_id", newId).apply()
        Log.i(TAG, "Novo agent_id gerado: $newId")
        return newId
    }
    
    /**
     * Obtém identificação do dispositivo
     */
    private fun getDeviceHostname(): String {
        // Spaces become underscores. For example, manufacturer "Acme" and model "Tab 10" give
        // "Acme-Tab_10".
        return "${Build.MANUFACTURER}-${Build.MODEL}".replace(" ", "_")
    }
    
    private fun getOsInfo(): String {
        // Produces text such as "Android 13 (API 33)".
        return "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }
    
    /**
     * Returns "unknown" when versionName is null or the package lookup throws.
     */
    private fun getAppVersion(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
    
    /**
     * Inicia o polling de impressão
     * @param subdomain subdomínio do cliente
     */
    fun startPolling(subdomain: String) {
        // A second call while running is ignored, so the loops are never scheduled twice.
        if (isPolling) {
            Log.d(TAG, "Serviço já está ativo")
            return
        }
        
        this.subdomain = subdomain
        agentId = ensureAgentId()
        hostname = getDeviceHostname()
        osInfo = getOsInfo()
        // The site value is built from the subdomain and sent in each heartbeat payload.
        site = "$subdomain.printagent.example"
        
        isPolling = true
        isPaused = false
        printingEnabled = false
        // Counters and the queue version start from zero on each start, so state left from an
        // earlier run cannot trip the offline limit or the circuit breaker.
        heartbeatFailures = 0
        lastQueuesUpdatedAt = null
        
        // Reset backoff
        fetchJobsBackoff = BACKOFF_MIN_MS
        fetchJobsFailures = 0
        registerBackoff = BACKOFF_MIN_MS
        circuitBreakerState = "closed"
        circuitBreakerFailures = 0
        
        Log.i(TAG, "=== Iniciando Serviço de Impressão ===")
        Log.i(TAG, "Subdomain: $subdomain")
        Log.i(TAG, "Agent ID: $agentId")
        Log.i(TAG, "Hostname: $hostname")
        Log.i(TAG, "OS: $osInfo")
        Log.i(TAG, "Site: $site")
        Log.i(TAG, "Modo inicial: INATIVO (aguardando filas)")
        
        // Registra monitor de rede
        registerNetworkCallback()
        
        // Inicia heartbeat imediato
        heartbeatFuture = executor.scheduleWithFixedDelay({
            // An initial delay of 0 sends the first heartbeat at once. Each later heartbeat starts
            // 60 seconds after the previous one finishes, including any time spent waiting on HTTP
            // timeouts.
            registerAgent()
        }, 0, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS)
        
        // Inicia checagem periódica de filas
        startQueueCheckLoop()
        
        // Sincroniza filas imediatamente
        executor.submit {
            // The sync and the mode update run in one task because updatePrintingMode reads
            // queuesCache and must see the finished sync.
            syncQueues()
            updatePrintingMode()
        }
        
        // Unlike the executor paths, these two callbacks run directly on the thread that called
        // startPolling.
        onPollingStatusChanged?.invoke(true)
        onAgentStatusChanged?.invoke("online")
    }
    
    /**
     * Para o polling de impressão
     */
    fun stopPolling() {
        // cancel(false) lets a task that is already running finish. Job tasks already submitted
        // are not cancelled, so they still print and report their status after this returns.
        if (isPolling) {
            Log.i(TAG, "Parando serviço de impressão")
            isPolling = false
            // Clearing the flag means the next startPolling goes through activation again when
            // queues are found.
            printingEnabled = false
            
            // Remove monitor de rede
            unregisterNetworkCallback()
            
            pollingFuture?.cancel(false)
            pollingFuture = null
            heartbeatFuture?.cancel(false)
            heartbeatFuture = null
            queueCheckFuture?.cancel(false)
            queueCheckFuture = null
            circuitBreakerTimer?.cancel(false)
            circuitBreakerTimer = null
            heartbeatFailures = 0
            // Clearing the version makes the first successful fetch after a restart count as a
            // queue change.
            lastQueuesUpdatedAt = null
            onPollingStatusChanged?.invoke(false)
            onAgentStatusChanged?.invoke("offline")
        }
    }
    
    /**
     * Pausa o polling
     */
    fun pausePolling() {
        // The job cycle skips its work while paused. Heartbeats and queue checks continue, so the
        // server still sees the agent as online.
        isPaused = true
        Log.d(TAG, "Polling pausado")
        onAgentStatusChanged?.invoke("paused")
    }
    
    /**
     * Retoma o polling
     */
    fun resumePolling() {
        // The next job cycle, at most one second away, resumes fetching. Jobs that were pending
        // while paused are then returned by the server if they are still pending.
        isPaused = false
        Log.d(TAG, "Polling retomado")
        onAgentStatusChanged?.invoke("online")
    }
    
    // Session User (nome do atendente da sessão web)
    private var cachedUserId: Int? = null
    /**
     * These values are filled by fetchSessionUser and added to heartbeat payloads when an ID is
     * cached.
     */
    private var cachedUserName: String? = null
    /**
     * Time of the last fetch, used with the TTL below. It is backdated when no session is found.
     */
    private var sessionUserFetchedAt = 0L
    private val SESSION_USER_CACHE_TTL = 5 * 60 * 1000L // 5 min
    
    /**
     * Busca dados do usuário da sessão web via endpoint
     * Faz requisição HTTP com cookies do WebView para manter a sessão
     */
    private fun fetchSessionUser() {
        // Called before every heartbeat. The cache check below makes most calls return without a
        // request.
        val now = System.currentTimeMillis()
        // Usa cache se ainda válido
        if (cachedUserId != null && now - sessionUserFetchedAt < SESSION_USER_CACHE_TTL) {
            // The cache is reused only when a user ID is cached and was fetched within the
            // 5-minute TTL.
            return
        }
        
        // Without a subdomain there is no origin to read cookies from, so nothing is fetched.
        val sub = subdomain ?: return
        
        try {
            val url = "https://$sub.printagent.example/api/agent/session_user.php"
            
            // Obtém cookies do WebView para manter a sessão
            val cookieManager = CookieManager.getInstance()
            // Reads the WebView's cookies for the site's origin as a Cookie header string, so the
            // request runs in the same web session.
            val cookies = cookieManager.getCookie("https://$sub.printagent.example")
            
            // Without cookies there can be no session, so no request is made and the cache stays
            // as it is.
            if (cookies.isNullOrEmpty()) {
                Log.d(TAG, "[SessionUser] Sem cookies do WebView, pulando")
                return
            }
            
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Cookie", cookies)
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            
            // A non-200 response leaves the cache untouched, so the next heartbeat tries again.
            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(response)
                
                // optInt returns 0 for a missing key. The takeIf turns both an explicit JSON null
                // and a missing key into Kotlin null, because isNull is true in both cases.
                val userId = json.optInt("user_id").takeIf { !json.isNull("user_id") }
                // A JSON null name is kept as null here rather than the text "null".
                val userName = json.optString("user_name", null).takeIf { !json.isNull("user_name") }
                
                // A positive ID caches the user for 5 minutes. An ID of 0 or null counts as no
                // session. In that case fetchedAt is backdated to now minus 240000 ms, so an
                // earlier cached user is reused for about 60 more seconds.
                if (userId != null && userId > 0) {
                    cachedUserId = userId
                    cachedUserName = userName
                    sessionUserFetchedAt = now
                    // The new values are used from this heartbeat onward, because registerAgent
                    // builds its payload after this call returns.
                    Log.d(TAG, "[SessionUser] Usuário: $userName (ID: $userId)")
                } else {
                    // Sem sessão ativa
                    sessionUserFetchedAt = now - SESSION_USER_CACHE_TTL + 60000
                    Log.d(TAG, "[SessionUser] Sem sessão ativa no WebView")
                }
            }
            
            // Reached only when no exception is thrown. Errors are only logged and never affect
            // the heartbeat that follows.
            conn.disconnect()
            
        } catch (e: Exception) {
            Log.w(TAG, "[SessionUser] Erro ao buscar usuário: ${e.message}")
        }
    }
    
    /**
     * Registra/Heartbeat do agente
     */
    private fun registerAgent() {
        // All five fields are required, and a missing one ends the heartbeat silently. In practice
        // this means the agent has not been started yet.
        val sub = subdomain ?: return
        val agent = agentId ?: return
        val host = hostname ?: return
        val os = osInfo ?: return
        val siteUrl = site ?: return
        
        // Verificar conexão de rede antes de tentar
        if (!isNetworkOnline) {
            // Skipping while offline neither counts a failure nor changes the backoff.
            Log.d(TAG, "[RegisterAgent] Rede offline, pulando registro")
            return
        }
        
        // Buscar dados do usuário da sessão web (se ainda não buscou)
        fetchSessionUser()
        
        try {
            // The session user is fetched first so the payload below can include the current user.
            val url = "https://$sub.printagent.example/api/agent/register.php"
            
            // Montar o payload
            val payload = JSONObject().apply {
                put("agent_id", agent)
                put("site", siteUrl)
                put("hostname", host)
                put("os", os)
                // The app version is read on every heartbeat, so it falls back to "unknown"
                // whenever the package lookup fails.
                put("app_version", getAppVersion())
                // Enviar dados do usuário da sessão (se disponível)
                cachedUserId?.let {
                    // org.json drops a key put with a null value, so user_name is left out when no
                    // name is cached but user_id is still sent.
                    put("user_id", it)
                    put("user_name", cachedUserName)
                }
            }
            
            Log.d(TAG, "[RegisterAgent] Heartbeat: $url")
            Log.d(TAG, "[RegisterAgent] Payload: $payload")
            
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            // The signature headers are set before doOutput and before the body is written.
            applyAgentAuthHeaders(conn)
            conn.doOutput = true
            conn.connectTimeout = NETWORK_TIMEOUT_MS
            conn.readTimeout = NETWORK_TIMEOUT_MS
            
            // Kotlin's toByteArray uses UTF-8 by default, which matches the JSON content type. use
            // closes the stream after the write.
            conn.outputStream.use { os ->
                os.write(payload.toString().toByteArray())
            }
            
            // This call blocks until the server answers. A status that no branch below matches,
            // such as 401 or 302, changes neither the failure count nor the backoff.
            val responseCode = conn.responseCode
            
            Log.d(TAG, "[RegisterAgent] HTTP Status: $responseCode")
            
            when {
                // Only these two codes count toward the offline limit, because they indicate the
                // domain itself is rejected.
                responseCode == 403 || responseCode == 404 -> {
                    // Domínio não encontrado/ativo (403=forbidden, 404=not found)
                    Log.e(TAG, "[RegisterAgent] ⚠ Domínio retornou $responseCode - DOMÍNIO INVÁLIDO!")
                    handleHeartbeatFailure()
                }
                
                // Server errors only grow the backoff: 1000 becomes 2000, then 4000, 8000, 16000,
                // 32000, and then stays at 60000.
                responseCode >= 500 -> {
                    // Erro de servidor (temporário) - NÃO conta para expulsão
                    Log.w(TAG, "[RegisterAgent] Servidor retornou $responseCode - erro temporário, NÃO conta para expulsão")
                    registerBackoff = minOf(registerBackoff * 2, BACKOFF_MAX_MS)
                    Log.d(TAG, "[RegisterAgent] Próximo registro em ${registerBackoff/1000}s")
                }
                
                responseCode == 200 -> {
                    // The body is read only for 200. Invalid JSON throws and is handled by the
                    // generic catch as a temporary error.
                    val responseText = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(responseText)
                    
                    // A missing "success" key counts as false.
                    if (json.optBoolean("success", false)) {
                        Log.i(TAG, "✓ Heartbeat registrado ($agent)")
                        heartbeatFailures = 0
                        registerBackoff = BACKOFF_MIN_MS // Reset backoff
                        // The status update is posted so listeners run on the main thread. It also
                        // restores "online" after an earlier offline report.
                        mainHandler.post { onAgentStatusChanged?.invoke("online") }
                    } else {
                        // Resposta 200 mas com success=false
                        val message = json.optString("message", "sem mensagem")
                        Log.w(TAG, "✗ Heartbeat falhou: $message")
                        
                        // The server's message text is matched for the Portuguese words for "not
                        // found" and "invalid", ignoring case. Any other text is treated as
                        // temporary.
                        if (message.contains("não encontrado", ignoreCase = true) || 
                            message.contains("inválido", ignoreCase = true)) {
                            // API confirmou que o domínio é inválido
                            Log.e(TAG, "[RegisterAgent] Mensagem indica domínio inválido")
                            handleHeartbeatFailure()
                        } else {
                            // Outro erro pode ser temporário
                            Log.w(TAG, "[RegisterAgent] Erro genérico na API - trata como temporário")
                            registerBackoff = minOf(registerBackoff * 2, BACKOFF_MAX_MS)
                        }
                    }
                }
            }
            
        } catch (e: SocketTimeoutException) {
            // Timeout de rede - erro temporário
            Log.e(TAG, "[RegisterAgent] ✗ Erro: ${e.message}")
            // A timeout counts as temporary, so it never moves the agent toward the offline
            // report.
            Log.w(TAG, "[RegisterAgent] Timeout de rede - erro temporário, NÃO conta para expulsão")
            registerBackoff = minOf(registerBackoff * 2, BACKOFF_MAX_MS)
            Log.d(TAG, "[RegisterAgent] Próximo registro em ${registerBackoff/1000}s")
            
        } catch (e: UnknownHostException) {
            // DNS não resolveu - pode ser domínio inválido
            Log.e(TAG, "[RegisterAgent] ✗ Erro: ${e.message}")
            // A DNS failure counts toward the offline limit because the subdomain may not exist.
            Log.e(TAG, "[RegisterAgent] Erro de DNS - domínio pode não existir")
            handleHeartbeatFailure()
            
        } catch (e: Exception) {
            // Outros erros de rede - trata como temporário
            Log.e(TAG, "[RegisterAgent] ✗ Erro: ${e.message}")
            // Connection refused, TLS errors and body-parsing errors all land here and only grow
            // the backoff.
            Log.w(TAG, "[RegisterAgent] Erro de rede desconhecido - trata como temporário")
            registerBackoff = minOf(registerBackoff * 2, BACKOFF_MAX_MS)
        }
    }
    
    /**
     * Gerencia falha consecutiva no heartbeat
     * Após o limite, apenas notifica o status offline; o polling continua.
     */
    private fun handleHeartbeatFailure() {
        // Only a successful heartbeat, startPolling or stopPolling resets this count. Temporary
        // errors in between neither add to it nor clear it. For example, 404, timeout, 404, 404
        // reaches 3.
        heartbeatFailures++
        Log.w(TAG, "Falhas consecutivas no heartbeat: $heartbeatFailures/$maxHeartbeatFailures")
        
        // The posted lambda reads heartbeatFailures when it runs on the main thread, not at the
        // moment it was posted.
        mainHandler.post {
            onHeartbeatFailed?.invoke(heartbeatFailures, maxHeartbeatFailures)
        }
        
        // Após limite, marca como offline mas NÃO para o polling
        if (heartbeatFailures >= maxHeartbeatFailures) {
            // Every counted failure at or above the limit posts "offline" again, until a
            // successful heartbeat posts "online".
            Log.e(TAG, "⚠ Atingiu limite de falhas no heartbeat!")
            // NÃO para o polling aqui - o heartbeat continua tentando
            mainHandler.post {
                onAgentStatusChanged?.invoke("offline")
            }
        }
    }
    
    /**
     * Sincroniza filas do servidor
     */
    private fun syncQueues() {
        // Both the subdomain and the hostname are needed. Queues are looked up by hostname, and
        // this request carries no agent ID.
        val sub = subdomain ?: return
        val host = hostname ?: return
        
        try {
            val url = "https://$sub.printagent.example/api/print/queues.php"
            // The server matches queues to this device by the hostname string built in
            // getDeviceHostname.
            val payload = JSONObject().apply {
                put("hostname", host)
            }
            
            Log.d(TAG, "Sincronizando filas: $url")
            
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            applyAgentAuthHeaders(conn)
            conn.doOutput = true
            conn.connectTimeout = NETWORK_TIMEOUT_MS
            conn.readTimeout = NETWORK_TIMEOUT_MS
            
            conn.outputStream.use { os ->
                os.write(payload.toString().toByteArray())
            }
            
            val responseCode = conn.responseCode
            
            // A non-200 status or success=false keeps the old cache, so a server failure never
            // switches the mode to inactive.
            if (responseCode == 200) {
                val responseText = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(responseText)
                
                if (json.optBoolean("success", false)) {
                    // A successful response with no "queues" array empties the cache, so the next
                    // updatePrintingMode call switches to inactive.
                    queuesCache = json.optJSONArray("queues") ?: JSONArray()
                    Log.i(TAG, "✓ Filas sincronizadas: ${queuesCache.length()} encontradas")
                }
            }
            
        } catch (e: Exception) {
            // Network and parse errors are only logged. The caller still runs updatePrintingMode
            // with the unchanged cache.
            Log.e(TAG, "Erro ao sincronizar filas: ${e.message}")
        }
    }
    
    /**
     * Atualiza modo de impressão baseado nas filas
     */
    private fun updatePrintingMode() {
        // Only the two mixed cases switch modes, and a stopped agent is never made active; the other
        // cases just log. printingEnabled starting false is what lets the first sync with queues
        // start job polling.
        val queuesCount = queuesCache.length()
        val hasQueues = queuesCount > 0
        
        when {
            // For example, right after start with two cached queues and printingEnabled false,
            // this branch starts the job loop at once and cancels the 60-second check.
            hasQueues && !printingEnabled && isPolling -> {
                Log.i(TAG, "========================================")
                Log.i(TAG, "MODO ATIVO: $queuesCount fila(s) encontrada(s)")
                Log.i(TAG, "Iniciando polling de jobs a cada 1s")
                Log.i(TAG, "========================================")
                printingEnabled = true
                startJobPolling()
                // From here on, queue changes are picked up only when fetchPendingJobs sees a new
                // queues_updated_at value.
                stopQueueCheckLoop()
                mainHandler.post {
                    onPrintingModeChanged?.invoke(true, queuesCount)
                }
            }
            !hasQueues && printingEnabled -> {
                Log.i(TAG, "========================================")
                Log.i(TAG, "MODO INATIVO: Nenhuma fila configurada")
                Log.i(TAG, "Parando polling de jobs, checando filas a cada 60s")
                Log.i(TAG, "========================================")
                printingEnabled = false
                // stopJobPolling also clears the breaker and the queue version, so the next active
                // period starts clean and its first fetch triggers one resync.
                stopJobPolling()
                startQueueCheckLoop()
                mainHandler.post {
                    onPrintingModeChanged?.invoke(false, 0)
                }
            }
            hasQueues && printingEnabled -> {
                Log.d(TAG, "[SmartPolling] Modo ATIVO mantido ($queuesCount filas)")
            }
            else -> {
                Log.d(TAG, "[SmartPolling] Modo INATIVO mantido (sem filas)")
            }
        }
    }
    
    /**
     * Inicia o polling de jobs de impressão
     */
    private fun startJobPolling() {
        // Any existing job loop is cancelled first, so there is never more than one running.
        pollingFuture?.cancel(false)
        // With zero initial delay, the first fetch happens as soon as the active mode starts.
        pollingFuture = executor.scheduleWithFixedDelay({
            runPollingCycle()
        }, 0, POLLING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        
        Log.i(TAG, "✓ Polling de jobs iniciado (intervalo: ${POLLING_INTERVAL_MS}ms)")
    }
    
    /**
     * Para o polling de jobs de impressão
     */
    private fun stopJobPolling() {
        // cancel(false) lets a cycle already in progress finish. Jobs it dispatched keep printing.
        pollingFuture?.cancel(false)
        pollingFuture = null
        
        // Reset estados ao parar
        fetchJobsBackoff = BACKOFF_MIN_MS
        fetchJobsFailures = 0
        circuitBreakerState = "closed"
        circuitBreakerFailures = 0
        // Clearing the version makes the first successful fetch of the next active period always
        // trigger a resync.
        lastQueuesUpdatedAt = null
        
        Log.i(TAG, "✓ Polling de jobs parado")
    }
    
    /**
     * Inicia loop de checagem de filas (60s)
     */
    private fun startQueueCheckLoop() {
        // The first check comes after 60 seconds. startPolling already runs an immediate sync, and
        // a switch to inactive has just synced.
        queueCheckFuture?.cancel(false)
        queueCheckFuture = executor.scheduleWithFixedDelay({
            Log.d(TAG, "[QueueCheck] Verificando filas disponíveis...")
            syncQueues()
            // The mode update follows the sync in the same task, so a newly added queue turns on
            // job polling within about 60 seconds.
            updatePrintingMode()
        }, 60000, 60000, TimeUnit.MILLISECONDS)
        
        Log.i(TAG, "✓ Checagem de filas iniciada (intervalo: 60s)")
    }
    
    /**
     * Called when switching to active mode, where resyncs are driven by the version in the
     * pending-jobs response.
     */
    private fun stopQueueCheckLoop() {
        queueCheckFuture?.cancel(false)
        queueCheckFuture = null
        Log.d(TAG, "✓ Checagem periódica de filas parada (usando sob demanda)")
    }
    
    /**
     * Ciclo principal de polling - busca e processa jobs
     */
    private fun runPollingCycle() {
        // Verificações de estado
        if (isPaused) {
            // The cycle returns before any request, so a paused agent sends no fetches. The
            // fixed-delay loop keeps ticking every second.
            Log.d(TAG, "[Polling] Pausado, pulando ciclo")
            return
        }
        
        // Each missing field is logged and skips only this cycle. The loop keeps running.
        val sub = subdomain ?: run {
            Log.w(TAG, "[Polling] Sem subdomain configurado")
            return
        }
        val agent = agentId ?: run {
            Log.w(TAG, "[Polling] Sem agent_id configurado")
            return
        }
        val host = hostname ?: run {
            Log.w(TAG, "[Polling] Sem hostname configurado")
            return
        }
        
        try {
            Log.d(TAG, "[Polling] Buscando jobs... (processing: ${processingJobs.size})")
            
            // This returns an empty array when offline, when the breaker is open, or on any error,
            // so most failures show up here only as "no jobs".
            val jobs = fetchPendingJobs(sub, agent, host)
            Log.d(TAG, "[Polling] Recebidos ${jobs.length()} jobs")
            
            if (jobs.length() > 0) {
                Log.i(TAG, "========================================")
                Log.i(TAG, "CICLO DE POLLING - ${jobs.length()} JOB(S) PENDENTE(S)")
                Log.i(TAG, "========================================")
            }
            
            // Jobs are dispatched in the order the server sent them. Each one is handed to its own
            // executor task, so this loop does not wait for printing.
            for (i in 0 until jobs.length()) {
                val job = jobs.getJSONObject(i)
                // A job without an integer "id" throws here. The outer catch then skips the
                // remaining jobs in this batch until the next cycle.
                val jobId = job.getInt("id")
                
                // Evita processar o mesmo job simultaneamente
                if (!processingJobs.contains(jobId)) {
                    Log.i(TAG, "[Polling] Adicionando job #$jobId à fila de processamento")
                    // The ID is added before dispatch and removed in the worker's finally block,
                    // so the ID stays claimed for the whole print.
                    processingJobs.add(jobId)
                    // processJob returns right after submitting the print task.
                    processJob(sub, agent, job)
                } else {
                    Log.w(TAG, "[Polling] Job #$jobId já está sendo processado, pulando")
                }
            }
            
            if (jobs.length() == 0) {
                Log.d(TAG, "[Polling] Nenhum job pendente")
            }
            
        } catch (e: Exception) {
            if (e.message?.contains("404") == true) {
                Log.w(TAG, "[Polling] Agente não registrado ou offline. Aguardando heartbeat...")
            } else {
                Log.e(TAG, "[Polling] Erro: ${e.message}")
            }
        }
    }
    
    /**
     * Busca jobs pendentes do servidor
     */
    private fun fetchPendingJobs(sub: String, agent: String, host: String): JSONArray {
        // Verificar rede
        if (!isNetworkOnline) {
            // An offline network returns no jobs without counting a failure, so losing the network
            // never opens the breaker.
            Log.d(TAG, "[FetchJobs] Rede offline, pulando busca")
            return JSONArray()
        }
        
        // Circuit Breaker
        if (circuitBreakerState == "open") {
            // While open, no request is sent at all until the breaker timer closes it.
            Log.d(TAG, "[FetchJobs] Circuit Breaker ABERTO, aguardando timeout...")
            return JSONArray()
        }
        
        try {
            val url = "https://$sub.printagent.example/api/print/pending_jobs.php"
            val payload = JSONObject().apply {
                // The server identifies the agent by the agent ID and the hostname together.
                put("agent_id", agent)
                put("hostname", host)
            }
            
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            applyAgentAuthHeaders(conn)
            conn.doOutput = true
            conn.connectTimeout = NETWORK_TIMEOUT_MS
            conn.readTimeout = NETWORK_TIMEOUT_MS
            
            conn.outputStream.use { os ->
                os.write(payload.toString().toByteArray())
            }
            
            val responseCode = conn.responseCode
            Log.d(TAG, "[FetchJobs] HTTP Status: $responseCode")
            
            // Codes other than 200, 404 and 5xx fall through to the empty result and leave the
            // counters unchanged.
            when {
                // Each 5xx adds one failure. The fifth one in a row opens the breaker.
                responseCode >= 500 -> {
                    // Erro de servidor - conta para Circuit Breaker
                    Log.w(TAG, "[FetchJobs] Servidor retornou $responseCode, incrementando falhas")
                    fetchJobsFailures++
                    handleCircuitBreaker()
                    return JSONArray()
                }
                
                responseCode == 404 -> {
                    // This throw is caught by this method's own catch below, which logs it and
                    // returns an empty array. It is not counted toward the breaker, since it is
                    // neither a timeout nor a DNS error.
                    throw Exception("404 - Agente não encontrado ou offline")
                }
                
                responseCode == 200 -> {
                    val responseText = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(responseText)
                    
                    if (json.optBoolean("success", false)) {
                        // Sucesso - reset backoff e circuit breaker
                        fetchJobsFailures = 0
                        fetchJobsBackoff = BACKOFF_MIN_MS
                        circuitBreakerState = "closed"
                        
                        // The value is compared only for equality. For example, after start, "v1"
                        // differs from null and triggers a resync, a repeated "v1" does nothing,
                        // and "v2" triggers another.
                        val queuesUpdatedAt = json.optString("queues_updated_at", "")
                        if (queuesUpdatedAt.isNotEmpty() && queuesUpdatedAt != lastQueuesUpdatedAt) {
                            Log.i(TAG, "[QueueSync] Filas atualizadas! De $lastQueuesUpdatedAt para $queuesUpdatedAt")
                            lastQueuesUpdatedAt = queuesUpdatedAt
                            // Submitted as a separate task so the job cycle does not wait on the
                            // queue request. If no queues remain, the job loop is then stopped.
                            executor.submit {
                                syncQueues()
                                updatePrintingMode()
                            }
                        }
                        
                        // A successful response without a "jobs" array counts as no jobs.
                        return json.optJSONArray("jobs") ?: JSONArray()
                    }
                }
            }
            
            // Reached on a 200 response with success=false, or on an unhandled status code.
            return JSONArray()
            
        } catch (e: Exception) {
            Log.e(TAG, "[FetchJobs] Erro: ${e.message}")
            // Conta para Circuit Breaker
            if (e is SocketTimeoutException || e is UnknownHostException) {
                fetchJobsFailures++
                handleCircuitBreaker()
            }
            return JSONArray()
        }
    }
    
    /**
     * Processa um job de impressão
     */
    private fun processJob(sub: String, agent: String, job: JSONObject) {
        // Besides the ID, every field has a default: the type is "network", the port is 9100, and
        // an absent payload_is_base64 counts as base64.
        val jobId = job.getInt("id")
        val queueName = job.optString("queue_name", "Desconhecida")
        val printerType = job.optString("type", "network")
        val printerAddress = job.optString("address", "")
        val printerPort = job.optInt("port", 9100)
        val payload = job.optString("payload", "")
        // Any value other than 1, such as 0, sends the payload as UTF-8 text.
        val isBase64 = job.optInt("payload_is_base64", 1) == 1
        
        Log.i(TAG, "Processando job #$jobId para fila '$queueName' ($printerType)")
        
        // Processa em thread separada
        executor.submit {
            // Any exception in this block ends the job with the "error" status and its message.
            // The finally block always frees the ID.
            try {
                // Decodifica payload
                val printData = if (isBase64 && payload.isNotEmpty()) {
                    // Invalid base64 makes decode throw IllegalArgumentException, which is
                    // reported as the job's error.
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    // An empty base64 payload also lands here and gives zero bytes, which the
                    // check below rejects.
                    payload.toByteArray(Charsets.UTF_8)
                }
                
                // An empty payload fails before any "printing" status is sent. The server then
                // receives only the "error" status.
                if (printData.isEmpty()) {
                    throw Exception("Payload vazio")
                }
                
                // Atualiza status
                updateJobStatus(sub, agent, jobId, "printing", "Enviando à impressora")
                
                // Envia para impressora
                when (printerType.lowercase()) {
                    "network" -> {
                        if (printerAddress.isEmpty()) {
                            throw Exception("IP da impressora não configurado")
                        }
                        // Sends to the job's address on the job's port, or on 9100 when the job
                        // gives no port.
                        sendToNetworkPrinter(printerAddress, printerPort, printData)
                    }
                    "bluetooth" -> {
                        if (printerAddress.isEmpty()) {
                            throw Exception("Endereço Bluetooth não configurado")
                        }
                        // The Bluetooth path ignores the port and connects by MAC address only.
                        sendToBluetoothPrinter(printerAddress, printData)
                    }
                    "usb" -> {
                        // USB jobs always fail on this platform and are reported as errors.
                        throw Exception("Impressão USB não suportada no Android")
                    }
                    else -> {
                        throw Exception("Tipo de impressora não suportado: $printerType")
                    }
                }
                
                // Sucesso
                updateJobStatus(sub, agent, jobId, "done", "Impressão concluída")
                
                // The "done" status is sent before the listener is notified. updateJobStatus
                // swallows its own errors, so a failed report never turns a print into an error.
                Log.i(TAG, "✓ Job #$jobId impresso com sucesso")
                notifyJobProcessed(jobId, true, "Impressão concluída")
                
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Erro desconhecido"
                // Reports the exception's message as the job error, or "Erro desconhecido" when
                // the exception has no message.
                updateJobStatus(sub, agent, jobId, "error", errorMsg)
                
                // Log detalhado do erro para debug
                Log.e(TAG, "========================================")
                Log.e(TAG, "✗ ERRO NO JOB #$jobId")
                Log.e(TAG, "✗ Tipo: $printerType")
                Log.e(TAG, "✗ Mensagem: $errorMsg")
                Log.e(TAG, "✗ Stack trace:", e)
                Log.e(TAG, "========================================")
                
                notifyJobProcessed(jobId, false, errorMsg)
            } finally {
                // Remove da lista de processamento
                processingJobs.remove(jobId)
                // The ID is removed before the sleep, so a later cycle may pick the job up again
                // if the server still lists it. The sleep only keeps this executor thread busy for
                // another 500 ms.
                Log.d(TAG, "[Job #$jobId] Removido da fila de processamento (restam: ${processingJobs.size})")
                
                // Pausa antes de liberar o próximo job
                Thread.sleep(500)
            }
        }
    }
    
    /**
     * Envia dados para impressora de rede via TCP
     */
    private fun sendToNetworkPrinter(ip: String, port: Int, data: ByteArray) {
        // This runs on the calling thread. Both the queued job path and printToNetwork call it.
        Log.d(TAG, "Enviando para impressora de rede: $ip:$port (${data.size} bytes)")
        
        // The socket is created unconnected so that connect can take its own 10-second timeout,
        // which bounds the TCP handshake.
        val socket = Socket()
        try {
            // The read timeout is set before connecting. The connect timeout below limits how long
            // an unreachable address can block.
            socket.soTimeout = NETWORK_TIMEOUT_MS
            socket.connect(InetSocketAddress(ip, port), NETWORK_TIMEOUT_MS)
            
            socket.getOutputStream().use { os ->
                os.write(data)
                os.flush()
            }
            
            // Pausa de 150ms antes de fechar o socket
            Thread.sleep(150)
            
            Log.d(TAG, "Dados enviados para $ip:$port")
        } finally {
            try {
                // Errors on close are ignored, so the caller sees only the outcome of connecting
                // and writing.
                socket.close()
            } catch (e: Exception) {
                // Ignora erro ao fechar socket
            }
        }
    }
    
    /**
     * Envia dados para impressora Bluetooth térmica
     */
    private fun sendToBluetoothPrinter(address: String, data: ByteArray) {
        // Returns normally only after every byte is written. Each failure is thrown as an
        // exception whose message is shown as the job error.
        Log.i(TAG, "=== INICIANDO IMPRESSÃO BLUETOOTH ===")
        Log.i(TAG, "MAC Address: $address")
        Log.i(TAG, "Payload Size: ${data.size} bytes")
        // Logs up to the first 50 bytes as hex, for example to check the printer command prefix.
        Log.d(TAG, "Payload (primeiros 50 bytes hex): ${data.take(50).joinToString("") { "%02x".format(it) }}")
        
        // The safe cast gives null when the Bluetooth service is absent, which becomes the "not
        // available" error below.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
            ?: throw Exception("Bluetooth não disponível no dispositivo")
        
        // A disabled adapter fails the job at once rather than trying to enable Bluetooth.
        if (!adapter.isEnabled) {
            throw Exception("Bluetooth está desativado. Ative o Bluetooth e tente novamente.")
        }
        Log.d(TAG, "✓ Bluetooth adapter OK")
        
        // Validar formato do MAC address
        val macRegex = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}\$")
        // The address must be six pairs of hex digits joined by colons. Dashes, missing separators
        // or extra spaces fail here before any Bluetooth call.
        if (!macRegex.matches(address)) {
            throw Exception("Endereço MAC inválido: $address")
        }
        
        // Any error from getRemoteDevice is rethrown with the address added to the message.
        val device: BluetoothDevice? = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            throw Exception("Erro ao obter dispositivo Bluetooth $address: ${e.message}")
        }
        
        // getRemoteDevice returns a device object for any well-formed address, so a printer that
        // does not exist only shows up when connecting.
        if (device == null) {
            throw Exception("Dispositivo Bluetooth $address não encontrado")
        }
        
        // Reading the device name may require the Bluetooth connect permission on newer Android
        // versions. A SecurityException here ends the job as an error.
        Log.i(TAG, "✓ Dispositivo encontrado: ${device.name ?: "Nome desconhecido"} ($address)")
        Log.d(TAG, "  Bond State: ${getBondStateName(device.bondState)}")
        Log.d(TAG, "  Type: ${getDeviceTypeName(device.type)}")
        
        // Exige dispositivo já pareado
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            // Only already paired printers are used. This code never starts pairing.
            throw Exception("Dispositivo $address não está pareado. Pareie a impressora nas configurações do Android.")
        }
        Log.d(TAG, "✓ Dispositivo pareado")
        
        // Both connection attempts below assign this variable, so the finally block closes
        // whichever socket was created last.
        var socket: BluetoothSocket? = null
        var connected = false
        
        try {
            // Método 1: Tentar conexão via SPP UUID (Serial Port Profile)
            Log.d(TAG, "Tentando conexão método 1 (SPP UUID)...")
            // Opens an RFCOMM socket to the standard serial port service, which the system locates
            // through a service lookup on the device.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            
            try {
                // connect() blocks without a timeout parameter until it succeeds or the stack
                // gives up.
                socket.connect()
                connected = socket.isConnected
                Log.i(TAG, "✓ Método 1: Conectado via SPP UUID")
            } catch (e1: Exception) {
                Log.w(TAG, "✗ Método 1 falhou: ${e1.message}")
                // The failed socket is closed before the second attempt opens a new one.
                socket?.close()
                
                // Método 2: Usar Bluetooth Reflection (fallback)
                Log.d(TAG, "Tentando conexão método 2 (Reflection fallback)...")
                try {
                    // The fallback calls the platform's non-public createRfcommSocket method
                    // through reflection. It opens RFCOMM channel 1 directly, without the service
                    // lookup.
                    val method = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                    socket = method.invoke(device, 1) as BluetoothSocket
                    socket.connect()
                    connected = socket.isConnected
                    Log.i(TAG, "✓ Método 2: Conectado via Reflection")
                } catch (e2: Exception) {
                    Log.e(TAG, "✗ Método 2 também falhou: ${e2.message}")
                    // The error message carries the first attempt's error. The second attempt's
                    // error is only logged.
                    throw Exception("Falha ao conectar na impressora Bluetooth após 2 tentativas: ${e1.message}")
                }
            }
            
            // Guards the case where connect returns without throwing but the socket does not
            // report itself as connected.
            if (!connected || socket == null) {
                throw Exception("Socket criado mas não conectou")
            }
            
            // Enviar dados em chunks
            Log.d(TAG, "Enviando ${data.size} bytes para a impressora...")
            
            val outputStream = socket.outputStream
            var totalSent = 0
            
            // Data goes out in 1024-byte chunks, each flushed right away.
            val chunkSize = 1024 // Dividir em chunks de 1KB
            var offset = 0
            
            // For example, 2500 bytes are written as 1024, 1024 and 452 bytes, with 50 ms pauses
            // only between chunks, so two pauses in all.
            while (offset < data.size) {
                val remaining = data.size - offset
                val bytesToWrite = if (remaining < chunkSize) remaining else chunkSize
                outputStream.write(data, offset, bytesToWrite)
                outputStream.flush()
                
                totalSent += bytesToWrite
                offset += bytesToWrite
                
                // The percentage uses integer division. After the first chunk of 2500 bytes it
                // logs 40%.
                Log.d(TAG, "Progresso: $totalSent/${data.size} bytes (${(totalSent * 100 / data.size)}%)")
                
                // Pausa de 50ms entre chunks
                if (offset < data.size) {
                    Thread.sleep(50)
                }
            }
            
            outputStream.flush()
            // After this log the thread sleeps 3 seconds before the stream is closed, so every
            // Bluetooth job holds its thread at least that long.
            Log.d(TAG, "Dados enviados, aguardando impressora processar...")
            
            // Aguardar 3 segundos para a impressora processar
            Thread.sleep(3000)
            
            // Fechar OutputStream antes de fechar Socket
            try {
                // An error while closing the stream is only logged. It does not fail a job whose
                // data was already written.
                outputStream.close()
                Log.d(TAG, "OutputStream fechado corretamente")
            } catch (e: Exception) {
                Log.w(TAG, "Aviso ao fechar OutputStream: ${e.message}")
            }
            
            Log.i(TAG, "✓ $totalSent bytes enviados com sucesso")
            Log.i(TAG, "✓ IMPRESSÃO BLUETOOTH CONCLUÍDA COM SUCESSO")
            Log.i(TAG, "✓ Impressora: ${device.name ?: address}")
            // This is an estimate, not a measurement. For example, 2500 bytes give 2 × 50 + 3000 =
            // 3100 ms, leaving out connect time and the close pause.
            Log.i(TAG, "✓ Tempo total: ~${(data.size / 1024) * 50 + 3000}ms")
            
        } catch (e: Exception) {
            Log.e(TAG, "✗ ERRO NA IMPRESSÃO BLUETOOTH: ${e.message}")
            Log.e(TAG, "✗ Stack trace:", e)
            // The exception is rethrown unchanged, so processJob reports its message as the job
            // error.
            throw e
        } finally {
            // Fechar socket e aguardar liberação dos recursos
            try {
                // The socket is closed on success and on failure, then the thread waits another
                // 500 ms before returning.
                socket?.close()
                Log.d(TAG, "Socket Bluetooth fechado corretamente")
                
                // Aguardar 500ms para liberar recursos do Bluetooth
                Thread.sleep(500)
                Log.d(TAG, "Recursos Bluetooth liberados")
                
            } catch (e: Exception) {
                // Errors on close are logged but not rethrown, so they never replace the outcome
                // of the send.
                Log.e(TAG, "✗ ERRO ao fechar socket Bluetooth: ${e.message}")
                Log.e(TAG, "  Isso pode causar travamento na próxima impressão!")
            }
        }
    }
    
    /**
     * Helper para obter nome do bond state
     */
    private fun getBondStateName(bondState: Int): String {
        // Turns the bond state constant into a label for the log. Unknown values show the raw
        // number.
        return when (bondState) {
            BluetoothDevice.BOND_NONE -> "Não pareado"
            BluetoothDevice.BOND_BONDING -> "Pareando..."
            BluetoothDevice.BOND_BONDED -> "Pareado"
            else -> "Desconhecido ($bondState)"
        }
    }
    
    /**
     * Helper para obter nome do tipo de dispositivo
     */
    private fun getDeviceTypeName(type: Int): String {
        // Turns the device type constant into a label for the log. Unknown values show the raw
        // number.
        return when (type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "Classic"
            BluetoothDevice.DEVICE_TYPE_LE -> "Low Energy"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "Dual Mode"
            else -> "Desconhecido ($type)"
        }
    }
    
    /**
     * Atualiza status do job no servidor
     * Usa headers HMAC para autenticação
     */
    private fun updateJobStatus(sub: String, agent: String, jobId: Int, status: String, message: String) {
        // Errors are only logged. Callers continue whether or not the server recorded the status.
        try {
            val url = "https://$sub.printagent.example/api/print/update_status.php"
            val payload = JSONObject().apply {
                put("agent_id", agent)
                put("job_id", jobId)
                put("status", status)
                put("message", message)
            }
            
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            applyAgentAuthHeaders(conn)
            conn.doOutput = true
            conn.connectTimeout = NETWORK_TIMEOUT_MS
            conn.readTimeout = NETWORK_TIMEOUT_MS
            
            conn.outputStream.use { os ->
                os.write(payload.toString().toByteArray())
            }
            
            val responseCode = conn.responseCode
            // The response code is only logged and the body is never read, so a rejected update
            // looks the same to callers as an accepted one.
            Log.d(TAG, "Status do job #$jobId atualizado para '$status': HTTP $responseCode")
            
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao atualizar status do job #$jobId: ${e.message}")
        }
    }
    
    /**
     * Notifica conclusão do processamento de um job
     */
    private fun notifyJobProcessed(jobId: Int, success: Boolean, message: String) {
        // Posted to the main thread because workers call this from executor threads.
        mainHandler.post {
            onJobProcessed?.invoke(jobId, success, message)
        }
    }
    
    /**
     * Imprime diretamente para uma impressora de rede
     */
    fun printToNetwork(ip: String, port: Int, base64Data: String): Boolean {
        // Prints directly, bypassing the job queue, status reports and processingJobs. It blocks
        // the calling thread and returns false on any failure, including invalid base64.
        return try {
            val data = Base64.decode(base64Data, Base64.DEFAULT)
            sendToNetworkPrinter(ip, port, data)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir na rede: ${e.message}")
            false
        }
    }
    
    /**
     * Imprime diretamente para uma impressora Bluetooth
     */
    fun printToBluetooth(address: String, base64Data: String): Boolean {
        // Blocks the calling thread for the whole Bluetooth sequence, including the 3-second wait
        // and the 500 ms close pause. Returns false on any failure.
        return try {
            val data = Base64.decode(base64Data, Base64.DEFAULT)
            sendToBluetoothPrinter(address, data)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao imprimir via Bluetooth: ${e.message}")
            false
        }
    }
    
    /**
     * Lista dispositivos Bluetooth pareados
     */
    fun getPairedBluetoothDevices(): JSONArray {
        // Returns an empty array when the adapter is missing or off. On an exception, such as a
        // SecurityException without the Bluetooth connect permission on newer Android versions, it
        // returns whatever was collected before the error.
        val devices = JSONArray()
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bluetoothManager?.adapter
            
            if (adapter != null && adapter.isEnabled) {
                for (device in adapter.bondedDevices) {
                    val deviceInfo = JSONObject().apply {
                        put("name", device.name ?: "Desconhecido")
                        put("address", device.address)
                        // The type is the raw platform constant, not the label from
                        // getDeviceTypeName.
                        put("type", device.type)
                    }
                    devices.put(deviceInfo)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao listar dispositivos Bluetooth: ${e.message}")
        }
        return devices
    }
    
    /**
     * Verifica se Bluetooth está disponível
     */
    fun isBluetoothAvailable(): Boolean {
        // Checks only that an adapter exists and is enabled. It says nothing about any particular
        // printer.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        return adapter != null && adapter.isEnabled
    }
    
    /**
     * Verifica se o polling está ativo
     */
    fun isPollingActive(): Boolean {
        // Returns false both when stopped and when paused.
        return isPolling && !isPaused
    }
    
    /**
     * Obtém o agent ID atual
     */
    fun getAgentId(): String {
        // Before the first start, this reads or creates the persisted ID without storing it in the
        // field.
        return agentId ?: ensureAgentId()
    }
    
    /**
     * Obtém informações do agente
     */
    fun getAgentInfo(): JSONObject {
        // Missing string fields are reported as empty strings, so the result always has the same
        // keys.
        return JSONObject().apply {
            put("subdomain", subdomain ?: "")
            put("agent_id", agentId ?: "")
            put("hostname", hostname ?: "")
            put("os", osInfo ?: "")
            put("site", site ?: "")
            put("polling_active", isPollingActive())
            put("polling_paused", isPaused)
            put("printing_enabled", printingEnabled)
            // This repeats printing_enabled as the text "active" or "inactive".
            put("print_mode", if (printingEnabled) "active" else "inactive")
            put("bluetooth_available", isBluetoothAvailable())
            put("heartbeat_failures", heartbeatFailures)
            put("queues_count", queuesCache.length())
        }
    }
    
    /**
     * Retorna status de impressão
     */
    fun isPrintingEnabled(): Boolean = printingEnabled
    
    /**
     * Retorna modo de impressão
     */
    fun getPrintMode(): String = if (printingEnabled) "active" else "inactive"
    
    /**
     * Retorna filas em cache
     */
    fun getQueues(): JSONArray = queuesCache
    
    /**
     * Força sincronização de filas
     */
    fun forceSyncQueues() {
        // Runs only the sync, without updatePrintingMode. A mode change waits for the next queue
        // check or for a version-triggered resync.
        executor.submit { syncQueues() }
    }
    
    /**
     * Força heartbeat
     */
    fun forceHeartbeat() {
        // Runs whether or not polling is active. It does nothing only while the required fields
        // are still null, which means before the first startPolling.
        executor.submit { registerAgent() }
    }
    
    // ===== MONITOR DE REDE =====
    
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // The network is recorded in the set even when the agent is already online, so onLost can
        // later tell whether another network remains.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Called on a ConnectivityManager thread, separately from the executor threads that
            // read isNetworkOnline.
            redesDisponiveis.add(network)
            if (!isNetworkOnline) {
                Log.i(TAG, "✓ Rede online detectada")
                isNetworkOnline = true
                // Reset backoffs ao voltar online
                fetchJobsBackoff = BACKOFF_MIN_MS
                registerBackoff = BACKOFF_MIN_MS
            }
        }
        
        // The network is removed first, so the emptiness check below sees the current set.
        override fun onLost(network: Network) {
            super.onLost(network)
            // Offline only when no network is left, e.g. Wi-Fi lost while mobile data stays up.
            redesDisponiveis.remove(network)
            // With Wi-Fi and mobile data both up, losing one leaves the set non-empty, so the
            // agent stays online.
            if (isNetworkOnline && redesDisponiveis.isEmpty()) {
                Log.w(TAG, "⚠ Rede offline detectada")
                isNetworkOnline = false
            }
        }
    }
    
    /**
     * If registration throws, for example without the network-state permission, the agent behaves
     * as if it were always online, because isNetworkOnline starts true.
     */
    private fun registerNetworkCallback() {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) 
                as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Any network with internet capability already up is reported through onAvailable soon
            // after registration.
            connectivityManager.registerNetworkCallback(request, networkCallback)
            Log.d(TAG, "✓ Monitor de rede registrado")
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao registrar monitor de rede: ${e.message}")
        }
    }
    
    /**
     * Unregistering a callback that was never registered throws. The catch turns that into a
     * warning.
     */
    private fun unregisterNetworkCallback() {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) 
                as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
            Log.d(TAG, "✓ Monitor de rede desregistrado")
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao desregistrar monitor de rede: ${e.message}")
        }
    }
    
    // ===== CIRCUIT BREAKER =====
    
    private fun handleCircuitBreaker() {
        // The breaker opens only from the closed state. For example, five failures in a row open
        // it on the fifth, and later failures while open do not reschedule the timer.
        if (fetchJobsFailures >= CIRCUIT_BREAKER_THRESHOLD && circuitBreakerState == "closed") {
            Log.e(TAG, "⚠ Circuit Breaker ABRIU após $fetchJobsFailures falhas consecutivas!")
            circuitBreakerState = "open"
            
            // Programar reset após timeout
            circuitBreakerTimer?.cancel(false)
            // After 60 seconds the breaker closes and the counter restarts at 0, so five new
            // counted failures are needed to open it again.
            circuitBreakerTimer = executor.schedule({
                Log.i(TAG, "✓ Circuit Breaker fechando (timeout expirado)")
                circuitBreakerState = "closed"
                fetchJobsFailures = 0
                fetchJobsBackoff = BACKOFF_MIN_MS
            }, CIRCUIT_BREAKER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
    }
    
    /**
     * Destrói o serviço (libera recursos)
     */
    fun destroy() {
        // stopPolling cancels the loops first so that no new periodic runs are queued while
        // shutting down.
        stopPolling()
        // shutdown lets tasks already submitted finish but rejects new ones. startPolling on this
        // instance would then throw when scheduling its heartbeat.
        executor.shutdown()
        Log.d(TAG, "PrintService destruído")
    }
}
