/*
 * Checks a remote JSON manifest for a higher version code, downloads the APK through the system
 * DownloadManager and hands the file to the package installer. checkForUpdate picks the manifest
 * URL from a saved subdomain, compares versions and reports through its callback and
 * onUpdateAvailable. downloadUpdate enqueues the file, registers the completion receiver once and
 * starts a polling loop that feeds onDownloadProgress, while the receiver feeds
 * onDownloadComplete. currentDownloadId is the shared state linking the receiver, polling,
 * progress queries and cancellation. destroy should be called last, to stop the periodic checker,
 * the worker threads and the receiver.
 */
package plus.comanda

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class UpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val UPDATE_URL_PROD = "https://updates.example/downloads/android-latest.json"
        private const val UPDATE_URL_DEV = "https://updates.example/downloads/android-latest-dev.json"
        /**
         * Applied to both connect and read in milliseconds, so each phase may wait up to 15 s
         * before the check fails with null.
         */
        private const val HTTP_TIMEOUT = 15000
        private const val PERIODIC_CHECK_INTERVAL_MS = 3600000L // 1 hora
        private const val INITIAL_CHECK_DELAY_MS = 10000L // 10 segundos
    }

    /**
     * Shared by update checks and progress loops; a cached pool lets a check run while a loop
     * holds its own thread until its download ends.
     */
    private val executor = Executors.newCachedThreadPool()
    private val downloadManager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * -1 means no download is tracked; downloadUpdate sets it and only cancelDownload resets it.
     */
    private var currentDownloadId: Long = -1
    private var periodicCheckTask: ScheduledFuture<*>? = null
    private var scheduledExecutor: ScheduledExecutorService? = null
    /**
     * Keeps the receiver from being registered twice and lets destroy unregister only what was
     * registered.
     */
    private var receiverRegistered = false

    /**
     * onUpdateAvailable and onDownloadProgress run on executor threads, not the main thread, so
     * callers must switch threads before touching UI.
     */
    var onUpdateAvailable: ((JSONObject) -> Unit)? = null
    var onDownloadProgress: ((Int, Long, Long) -> Unit)? = null
    var onDownloadComplete: ((Boolean, String?) -> Unit)? = null

    // BroadcastReceiver para detectar conclusão do download
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Only the tracked download's completion is handled; broadcasts for other downloads,
            // including one replaced by a newer downloadUpdate call, are ignored.
            if (id != null && id == currentDownloadId) {
                handleDownloadComplete(id)
            }
        }
    }

    private fun getUpdateUrl(): String {
        val sharedPrefs: SharedPreferences = context.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
        val savedSubdomain = sharedPrefs.getString("saved_subdomain", null) ?: ""
        // A saved subdomain of "dev" or "test" selects the dev manifest; a missing key becomes ""
        // and selects production.
        return if (savedSubdomain == "dev" || savedSubdomain == "test") {
            UPDATE_URL_DEV
        } else {
            UPDATE_URL_PROD
        }
    }

    /**
     * Verifica se há atualização disponível baixando o JSON do servidor
     */
    fun checkForUpdate(callback: (JSONObject?) -> Unit) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val updateUrl = getUpdateUrl()
                Log.d(TAG, "Verificando atualização em: $updateUrl")

                val url = URL(updateUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = HTTP_TIMEOUT
                connection.readTimeout = HTTP_TIMEOUT
                connection.requestMethod = "GET"

                // Reading responseCode sends the request; any status other than 200, redirects
                // included, ends with callback(null).
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Erro ao verificar atualização: HTTP $responseCode")
                    callback(null)
                    return@execute
                }

                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)

                // A manifest without an integer versionCode throws here, and the catch below
                // reports null.
                val serverVersionCode = json.getInt("versionCode")
                val localVersionCode = getLocalVersionCode()

                Log.d(TAG, "Versão local: $localVersionCode, Servidor: $serverVersionCode")

                // Example: server 42 against local 41 counts as an update; 41 or lower reports
                // null.
                if (serverVersionCode > localVersionCode) {
                    // Adds the local version fields to the server JSON so the callback and
                    // onUpdateAvailable receive both versions in one object.
                    json.put("localVersionCode", localVersionCode)
                    json.put("localVersionName", getLocalVersionName())
                    json.put("updateAvailable", true)
                    // getString requires versionName here; if it is absent the exception lands in
                    // the catch and the caller gets null instead of the update.
                    Log.i(TAG, "✓ Atualização disponível: ${json.getString("versionName")}")
                    callback(json)
                    onUpdateAvailable?.invoke(json)
                } else {
                    Log.d(TAG, "App está atualizado")
                    callback(null)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Erro ao verificar atualização: ${e.message}")
                callback(null)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Baixa a atualização
     */
    fun downloadUpdate(downloadUrl: String, versionName: String): Long {
        Log.i(TAG, "Iniciando download: $downloadUrl")

        // Registra receiver se necessário
        if (!receiverRegistered) {
            // From Android 13 an exported or not-exported flag must be passed when registering;
            // older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
            receiverRegistered = true
        }

        // Cancela download anterior se houver
        if (currentDownloadId != -1L) {
            // Removing the old entry also deletes its partial file, and that download's polling
            // loop ends when its row disappears.
            downloadManager.remove(currentDownloadId)
        }

        // Example: versionName "2.3" saves as ComandaPlus-2.3.apk in the public Downloads
        // directory.
        val fileName = "ComandaPlus-$versionName.apk"
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("Atualizando Comanda+")
            .setDescription("Baixando versão $versionName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)

        // The ID is stored before monitoring starts so the receiver can match the completion
        // broadcast to this download.
        currentDownloadId = downloadManager.enqueue(request)
        Log.i(TAG, "Download iniciado com ID: $currentDownloadId")

        // Monitora progresso em thread separada
        startProgressMonitoring(currentDownloadId)

        return currentDownloadId
    }

    /**
     * Monitora o progresso do download
     */
    private fun startProgressMonitoring(downloadId: Long) {
        executor.execute {
            var downloading = true
            // Polls every 500 ms until the download succeeds, fails or its row vanishes; pending
            // and paused states keep polling without reporting.
            while (downloading) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)

                cursor?.use {
                    if (it.moveToFirst()) {
                        val statusIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val bytesIndex = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalIndex = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                        // getColumnIndex returns -1 for a missing column, so the row is skipped
                        // rather than read at an invalid index.
                        if (statusIndex >= 0 && bytesIndex >= 0 && totalIndex >= 0) {
                            val status = it.getInt(statusIndex)
                            val downloaded = it.getLong(bytesIndex)
                            val total = it.getLong(totalIndex)

                            when (status) {
                                DownloadManager.STATUS_RUNNING -> {
                                    // Example: 2,500,000 of 10,000,000 bytes gives 25; an unknown
                                    // total of -1 gives 0.
                                    val progress = if (total > 0) ((downloaded * 100) / total).toInt() else 0
                                    onDownloadProgress?.invoke(progress, downloaded, total)
                                }
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    downloading = false
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    downloading = false
                                }
                            }
                        }
                    } else {
                        // Download removido: encerra o monitoramento
                        downloading = false
                    }
                }

                // The sleep also runs once after a final state; an interrupt from destroy's
                // shutdownNow throws out of the sleep and ends the task.
                Thread.sleep(500)
            }
        }
    }

    /**
     * Chamado quando o download é concluído
     */
    private fun handleDownloadComplete(downloadId: Long) {
        // Completion broadcasts come for both success and failure, so the stored status decides
        // which outcome is reported.
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        cursor?.use {
            if (it.moveToFirst()) {
                val statusIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val uriIndex = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                // Without a status column no callback fires; a success without a local URI column
                // is reported as a failure.
                if (statusIndex >= 0) {
                    val status = it.getInt(statusIndex)
                    if (status == DownloadManager.STATUS_SUCCESSFUL && uriIndex >= 0) {
                        val uri = it.getString(uriIndex)
                        Log.i(TAG, "✓ Download concluído: $uri")
                        onDownloadComplete?.invoke(true, uri)
                    } else {
                        Log.e(TAG, "✗ Download falhou")
                        onDownloadComplete?.invoke(false, null)
                    }
                }
            }
        }
    }

    /**
     * Obtém o progresso atual do download ativo
     */
    fun getDownloadProgress(): JSONObject {
        val result = JSONObject()
        // With no tracked download only downloading=false is returned; a tracked ID whose row is
        // gone yields an empty object with no keys.
        if (currentDownloadId == -1L) {
            result.put("downloading", false)
            return result
        }

        val query = DownloadManager.Query().setFilterById(currentDownloadId)
        val cursor = downloadManager.query(query)

        cursor?.use {
            if (it.moveToFirst()) {
                val statusIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val bytesIndex = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIndex = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                if (statusIndex >= 0 && bytesIndex >= 0 && totalIndex >= 0) {
                    val status = it.getInt(statusIndex)
                    val downloaded = it.getLong(bytesIndex)
                    val total = it.getLong(totalIndex)
                    val progress = if (total > 0) ((downloaded * 100) / total).toInt() else 0

                    // Paused downloads report downloading=false even though they may resume.
                    result.put("downloading", status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
                    result.put("progress", progress)
                    result.put("bytesDownloaded", downloaded)
                    result.put("totalBytes", total)
                    result.put("status", when(status) {
                        DownloadManager.STATUS_PENDING -> "pending"
                        DownloadManager.STATUS_RUNNING -> "running"
                        DownloadManager.STATUS_PAUSED -> "paused"
                        DownloadManager.STATUS_SUCCESSFUL -> "successful"
                        DownloadManager.STATUS_FAILED -> "failed"
                        else -> "unknown"
                    })
                }
            }
        }

        return result
    }

    /**
     * Cancela o download atual
     */
    fun cancelDownload(): Boolean {
        if (currentDownloadId != -1L) {
            // remove returns how many entries were deleted; the ID is cleared either way, so later
            // progress queries report downloading=false.
            val removed = downloadManager.remove(currentDownloadId)
            Log.i(TAG, "Download cancelado: $removed")
            currentDownloadId = -1
            return removed > 0
        }
        return false
    }

    /**
     * Instala a atualização baixada
     */
    fun installUpdate(apkUri: String): Boolean {
        try {
            Log.i(TAG, "Instalando APK: $apkUri")

            val uri = Uri.parse(apkUri)
            // DownloadManager's local URI uses the file scheme, so its path is the file-system
            // path; a URI without a path returns false.
            val path = uri.path ?: return false
            val file = File(path)

            if (!file.exists()) {
                Log.e(TAG, "Arquivo APK não encontrado: ${file.absolutePath}")
                return false
            }

            // The authority must match a FileProvider declared for this package whose paths cover
            // the Downloads file; otherwise getUriForFile throws and the catch returns false.
            val installUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(installUri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the context may not be an activity; the read grant
                // lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            context.startActivity(intent)
            Log.i(TAG, "✓ Intent de instalação iniciado")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao instalar APK: ${e.message}")
            return false
        }
    }

    /**
     * Instala atualização a partir do downloadId
     */
    fun installUpdateFromDownloadId(downloadId: Long): Boolean {
        val query = DownloadManager.Query().setFilterById(downloadId)
        // A null cursor or a missing row or column returns false without attempting installation.
        val cursor = downloadManager.query(query) ?: return false

        cursor.use {
            if (it.moveToFirst()) {
                val uriIndex = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                if (uriIndex >= 0) {
                    val uri = it.getString(uriIndex)
                    return installUpdate(uri)
                }
            }
        }
        return false
    }

    /**
     * Obtém o versionCode local do app
     */
    private fun getLocalVersionCode(): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of longVersionCode, which is the plain
                // versionCode part.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao obter versionCode: ${e.message}")
            // Returning 0 makes any positive server versionCode look newer, so a lookup failure
            // still offers the update.
            0
        }
    }

    /**
     * Obtém o versionName local do app
     */
    private fun getLocalVersionName(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Both lookup failure and a null versionName yield "unknown".
            pInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Retorna informações de versão local
     */
    fun getLocalVersionInfo(): JSONObject {
        val info = JSONObject()
        info.put("versionCode", getLocalVersionCode())
        info.put("versionName", getLocalVersionName())
        return info
    }

    /**
     * ========================================
     * AUTO-UPDATE CHECKER (PERIÓDICO)
     * ========================================
     */

    /**
     * Inicia verificação automática de atualizações
     */
    fun startAutoUpdateChecker() {
        // A second start while the scheduler exists is ignored; stopAutoUpdateChecker clears it so
        // a later start can create a new one.
        if (scheduledExecutor != null) {
            Log.d(TAG, "Auto-update checker já está ativo")
            return
        }

        Log.i(TAG, "[Updater] Iniciando verificação automática de atualizações...")
        Log.i(TAG, "[Updater] Primeira verificação em ${INITIAL_CHECK_DELAY_MS / 1000} segundos")
        // 3600000 / 3600000 logs as 1 hour; the initial delay logs as 10 seconds.
        Log.i(TAG, "[Updater] Verificações periódicas a cada ${PERIODIC_CHECK_INTERVAL_MS / 3600000} hora(s)")

        scheduledExecutor = Executors.newSingleThreadScheduledExecutor()

        // Fixed rate: first run after 10 s, then hourly; each run only queues checkForUpdate on
        // the shared executor, so the scheduler thread returns quickly.
        periodicCheckTask = scheduledExecutor?.scheduleAtFixedRate(
            {
                try {
                    Log.i(TAG, "[Updater] Verificação automática de atualizações...")
                    // The result here is only logged; onUpdateAvailable still fires from
                    // checkForUpdate when an update is found.
                    checkForUpdate { update ->
                        if (update != null) {
                            Log.i(TAG, "[Updater] ✓ Atualização disponível: ${update.optString("versionName", "?")}")
                        } else {
                            Log.d(TAG, "[Updater] App está na versão mais recente")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[Updater] Erro na verificação automática: ${e.message}")
                }
            },
            INITIAL_CHECK_DELAY_MS,
            PERIODIC_CHECK_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Para a verificação automática de atualizações
     */
    fun stopAutoUpdateChecker() {
        Log.i(TAG, "[Updater] Parando verificação automática de atualizações")
        // cancel(false) lets a run already in progress finish; the references are cleared so the
        // checker can be started again.
        periodicCheckTask?.cancel(false)
        periodicCheckTask = null
        scheduledExecutor?.shutdown()
        scheduledExecutor = null
    }

    /**
     * Limpar recursos
     */
    fun destroy() {
        // Stopping the checker first keeps new checks from being queued onto the executor after it
        // shuts down.
        stopAutoUpdateChecker()
        executor.shutdownNow()
        if (receiverRegistered) {
            try {
                // Unregistering an already removed receiver throws, which is swallowed; the flag
                // stays true in that case.
                context.unregisterReceiver(downloadReceiver)
                receiverRegistered = false
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
