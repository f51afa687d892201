/*
 * Drives MainActivity under Robolectric as the page sees it. Tests cover which URL the WebView
 * loads, the bridge calls made through ponte(), back handling, links that leave the app, file
 * chooser and camera, saved accounts, toasts and notifications. Each test opens the app through
 * Anfitriao and inspects the WebView shadow or the activity and application shadows. After bridge
 * calls whose effect shows on the WebView, tests run Anfitriao.ocioso before asserting.
 */
package plus.comanda

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun MainActivity.webView(): WebView = findViewById(R.id.webview)

    /**
     * A top-level GET with a user gesture, so shouldOverrideUrlLoading gets the case of a tapped
     * link in the main frame.
     */
    private fun pedido(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** O campo `<input type="file">` da página, como a WebView o descreve. */
    private fun campoDeArquivo(accept: String, captura: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = captura
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun abreStartSemLojaComAPonteRegistrada() {
        val activity = Anfitriao.abrirApp().get()
        // With no store saved, the start page loads, and JavaScript and DOM storage are on for the
        // page and the bridge.
        assertEquals("https://comanda.plus/start.php", shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertTrue(activity.webView().settings.domStorageEnabled)
        assertTrue(activity.ponte() is WebAppInterface)
    }

    @Test
    fun abrePainelDaLojaSalva() {
        Anfitriao.salvarLoja("pizzaria")
        val activity = Anfitriao.abrirApp().get()
        // A saved store turns into its own subdomain, loading the panel page.
        assertEquals("https://pizzaria.comanda.plus/painel.php", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun reloadEHardReset() {
        val activity = Anfitriao.abrirApp().get()
        Anfitriao.salvarLoja("lanches")
        activity.ponte().reload()
        Anfitriao.ocioso()
        assertEquals("https://lanches.comanda.plus/painel.php", shadowOf(activity.webView()).lastLoadedUrl)

        // The cookie and the other page set up a state to clear. The asserts then show the cookie
        // is gone and the reload went to the panel, not to the last URL.
        CookieManager.getInstance().setCookie("https://lanches.comanda.plus", "sessao=1")
        activity.webView().loadUrl("https://lanches.comanda.plus/outra.php")
        activity.ponte().hardReset()
        Anfitriao.ocioso()
        val sombra = shadowOf(activity.webView())
        assertTrue(sombra.wasClearCacheCalled())
        assertTrue(sombra.wasClearHistoryCalled())
        assertNull(CookieManager.getInstance().getCookie("https://lanches.comanda.plus"))
        assertEquals("https://lanches.comanda.plus/painel.php", sombra.lastLoadedUrl)
    }

    @Test
    fun voltarComoAPaginaPede() {
        val controle = Anfitriao.abrirApp()
        val activity = controle.get()
        val sombra = shadowOf(activity.webView())

        activity.ponte().setBackHandler(true)
        Anfitriao.ocioso()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(sombra.lastEvaluatedJavascript.contains("window.comanda.onBackPressed()"))
        assertFalse(activity.isFinishing)

        activity.ponte().setBackHandler(false)
        activity.ponte().setBackMinimize(true)
        Anfitriao.ocioso()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        activity.ponte().setBackMinimize(false)
        // Before each press, canGoBack on the shadow and the URL reported through
        // doUpdateVisitedHistory are set together.
        sombra.setCanGoBack(true)
        sombra.webViewClient.doUpdateVisitedHistory(activity.webView(), "https://comanda.plus/b.php", false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, sombra.goBackInvocations)
        assertFalse(activity.isFinishing)

        sombra.setCanGoBack(false)
        sombra.webViewClient.doUpdateVisitedHistory(activity.webView(), "https://comanda.plus/start.php", false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkExternoSaiDaWebViewEODoComandaFica() {
        val activity = Anfitriao.abrirApp().get()
        val cliente = shadowOf(activity.webView()).webViewClient
        shadowOf(app).clearNextStartedActivities()
        assertTrue(cliente.shouldOverrideUrlLoading(activity.webView(), pedido("https://wa.me/5511999999999")))
        val aberto = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, aberto.action)
        assertEquals("https://wa.me/5511999999999", aberto.dataString)

        assertFalse(cliente.shouldOverrideUrlLoading(activity.webView(), pedido("https://loja.comanda.plus/painel.php")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun campoDeArquivoAbreOSeletorEDevolveAEscolha() {
        val activity = Anfitriao.abrirApp().get()
        var recebido: Array<Uri>? = null
        val params = campoDeArquivo("application/pdf", captura = false)
        val aberto = shadowOf(activity.webView()).webChromeClient
            .onShowFileChooser(activity.webView(), ValueCallback { recebido = it }, params)
        assertTrue(aberto)

        val pedidoSeletor = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pedidoSeletor.intent.action)
        // The typed getParcelableExtra overload only exists from API 33.
        val galeria = pedidoSeletor.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", galeria.type)

        val escolhido = Uri.parse("content://docs/cardapio.pdf")
        shadowOf(activity).receiveResult(pedidoSeletor.intent, Activity.RESULT_OK, Intent().setData(escolhido))
        assertArrayEquals(arrayOf(escolhido), recebido)
    }

    @Test
    fun campoComCaptureAbreACameraComAFotoDoFotoFileProvider() {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "Camera" }
        })
        val activity = Anfitriao.abrirApp().get()
        var recebido: Array<Uri>? = null
        val params = campoDeArquivo("image/*", captura = true)
        shadowOf(activity.webView()).webChromeClient.onShowFileChooser(activity.webView(), ValueCallback { recebido = it }, params)

        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output Uri comes from the plus.comanda.fotos provider, and the camera is expected to
        // write to it.
        assertEquals("plus.comanda.fotos", foto.authority)
        // A câmera grava a foto no arquivo e devolve RESULT_OK sem data
        java.io.File(app.cacheDir, "fotos/${foto.lastPathSegment}").writeBytes(byteArrayOf(1, 2, 3))
        // A null result intent still gives the callback the output Uri, because the photo went to
        // that file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(foto), recebido)
    }

    @Test
    fun contasSalvasVoltamPelaPonte() {
        val activity = Anfitriao.abrirApp().get()
        // A new WebAppInterface built from the application reads the same JSON, so the accounts do
        // not live in the activity's bridge instance.
        activity.ponte().saveAccountsJson("""[{"loja":"demo","usuario":"ana"}]""")
        assertEquals("""[{"loja":"demo","usuario":"ana"}]""", WebAppInterface(app).getAccountsJson())
    }

    @Test
    fun toastDaPagina() {
        val activity = Anfitriao.abrirApp().get()
        activity.ponte().showToast("Pedido enviado")
        assertEquals("Pedido enviado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificacaoSoComPermissao() {
        val activity = Anfitriao.abrirApp().get()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        val notificacoes = shadowOf(app.getSystemService(NotificationManager::class.java))

        activity.ponte().showNotification("Novo pedido", "Mesa 4")
        assertEquals(0, notificacoes.allNotifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.ponte().showNotification("Novo pedido", "Mesa 4")
        val n = notificacoes.allNotifications.single()
        assertEquals("COMANDA_PLUS_CHANNEL_V2", n.channelId)
        assertEquals("Novo pedido", n.extras.getString("android.title"))
        assertEquals("Mesa 4", n.extras.getString("android.text"))
    }
}
