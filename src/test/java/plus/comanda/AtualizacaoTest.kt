/*
 * Checks the update flow through the bridge: reading the update feed and the local version,
 * downloading through DownloadManager, reporting progress and completion to the page, and starting
 * the installer. Robolectric's DownloadManager records requests but moves no data. So the tests
 * set status and byte counts on the request themselves, and for completion they fetch the file and
 * send ACTION_DOWNLOAD_COMPLETE. Bancada starts before each test so the feed server answers. The
 * app reports versionCode 1 unless a test edits its package info.
 */
package plus.comanda

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** A auto-atualização pela ponte, contra o feed stand-in (stubs/dados: versionCode 2; dev/test: 3). */
@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The feed's downloadUrl must equal this value, and the download tests pass it to
     * downloadUpdate.
     */
    private val apk = "https://updates.example/downloads/ComandaPlus-1.1.0.apk"

    private fun MainActivity.webView(): WebView = findViewById(R.id.webview)

    /**
     * Waits 5 seconds by default. The automatic-check test passes a longer wait.
     */
    private fun MainActivity.esperarPagina(trecho: String, ms: Long = 5_000) = Pagina(webView()).esperar(trecho, ms)

    @Before
    fun bancada() = Bancada.iniciar()

    @Test
    fun verificaAtualizacao() {
        val feed = JSONObject(Anfitriao.abrirApp().get().ponte().checkForUpdate())
        assertTrue(feed.getBoolean("updateAvailable"))
        assertEquals(2, feed.getInt("versionCode"))
        assertEquals("1.1.0", feed.getString("versionName"))
        assertEquals(apk, feed.getString("downloadUrl"))
        // The local versionCode of 1 is below the feed's 2, which is why updateAvailable is true.
        assertEquals(1, feed.getInt("localVersionCode"))
        assertEquals("1.0.0", feed.getString("localVersionName"))
    }

    @Test
    fun versaoLocal() {
        val versao = JSONObject(Anfitriao.abrirApp().get().ponte().getLocalVersion())
        assertEquals(1, versao.getInt("versionCode"))
        assertEquals("1.0.0", versao.getString("versionName"))
    }

    @Test
    fun baixaComProgressoECancela() {
        val activity = Anfitriao.abrirApp().get()
        // downloadUpdate returns the DownloadManager id, which is used to look up the recorded
        // request.
        val id = activity.ponte().downloadUpdate(apk, "1.1.0")
        val baixador = shadowOf(app.getSystemService(DownloadManager::class.java))
        val pedido = shadowOf(baixador.getRequest(id))
        assertEquals(apk, pedido.uri.toString())
        // O download do Android, que o Robolectric não faz: 50 de 200 bytes
        pedido.status = DownloadManager.STATUS_RUNNING
        pedido.totalSize = 200
        pedido.bytesSoFar = 50
        val progresso = JSONObject(activity.ponte().getDownloadProgress())
        assertTrue(progresso.getBoolean("downloading"))
        // Progress is bytesSoFar × 100 / totalSize, so 50 × 100 / 200 = 25. The page gets the
        // percent, the bytes so far and the total.
        assertEquals(25, progresso.getInt("progress"))
        assertEquals("running", progresso.getString("status"))
        activity.esperarPagina("window.comanda.onUpdateProgress(25, 50, 200)")

        assertEquals("true", activity.ponte().cancelDownload())
        // Cancelling must remove the request from DownloadManager, which leaves no requests
        // recorded.
        assertEquals(0, baixador.requestCount)
        assertFalse(JSONObject(activity.ponte().getDownloadProgress()).getBoolean("downloading"))
    }

    @Test
    fun downloadConcluidoChegaAPaginaEInstala() {
        // Como no Android, as pastas públicas (Download/) ficam no armazenamento externo
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val activity = Anfitriao.abrirApp().get()
        val id = activity.ponte().downloadUpdate(apk, "1.1.0")
        val pedido = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        // A parte do Android: baixar o APK do stand-in para o destino, marcar e avisar
        File(pedido.destination.path!!).writeBytes(URL(pedido.uri.toString()).readBytes())
        pedido.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The page gets a success flag and the destination URI it can pass back to installUpdate.
        activity.esperarPagina("window.comanda.onUpdateDownloaded(true, '${pedido.destination}')")

        // Clearing earlier activity starts makes nextStartedActivity the installer intent.
        shadowOf(app).clearNextStartedActivities()
        assertEquals("true", activity.ponte().installUpdate(pedido.destination.toString()))
        val instalador = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        // The installer receives a content URI from the app's FileProvider rather than the file
        // path.
        assertEquals(Uri.parse("content://plus.comanda.fileprovider/download/ComandaPlus-1.1.0.apk"), instalador.data)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // A different file URI makes installUpdate return "false".
        assertEquals("false", activity.ponte().installUpdate("file:///sdcard/Download/ComandaPlus-9.apk"))
    }

    @Test
    fun verificacaoAutomaticaAvisaAPagina() {
        // A primeira verificação automática vem 10 s depois de abrir
        val js = Anfitriao.abrirApp().get().esperarPagina("window.comanda.onUpdateAvailable(", 20_000)
        assertTrue(js.contains("\"versionCode\":2"))
    }

    @Test
    fun feedDaLojaESoMaisNovoAtualiza() {
        // The bridge is built from the application alone. Each feed call saves the store first, so
        // the check reads the feed chosen for that store.
        val ponte = WebAppInterface(app)
        fun feed(loja: String): JSONObject {
            Anfitriao.salvarLoja(loja)
            return JSONObject(ponte.checkForUpdate())
        }
        // dev e test leem android-latest-dev.json; as demais lojas, android-latest.json
        assertEquals(3, feed("dev").getInt("versionCode"))
        assertEquals(3, feed("test").getInt("versionCode"))
        assertEquals(2, feed("demo").getInt("versionCode"))
        assertEquals(2, feed("develop").getInt("versionCode"))

        // App já na versão do feed (ou mais novo): nada a atualizar
        val pacote = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // At 2 the app equals the demo feed, and at 4 it is above the dev feed's 3. Both give only
        // updateAvailable false.
        pacote.longVersionCode = 2
        assertEquals("""{"updateAvailable":false}""", feed("demo").toString())
        pacote.longVersionCode = 4
        assertEquals("""{"updateAvailable":false}""", feed("dev").toString())
    }
}
