package plus.comanda

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Tela única do app: a WebView do painel da loja com a ponte JavaScript (`Android`),
 * o seletor de arquivos, os links externos e o botão voltar como a página pede.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var webAppInterface: WebAppInterface
    private lateinit var seletorArquivo: SeletorArquivo
    private lateinit var atualizadorLoja: AtualizadorLoja

    // Ligado só quando alguém trata o voltar; desligado, vale o padrão do Android.
    private val voltar = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            when {
                webAppInterface.shouldInterceptBack -> webView.evaluateJavascript(
                    "if (window.comanda && window.comanda.onBackPressed) { window.comanda.onBackPressed(); }",
                    null
                )
                webAppInterface.shouldMinimize -> moveTaskToBack(true)
                webView.canGoBack() -> webView.goBack()
            }
            atualizarVoltar()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registrado enquanto a activity é criada, como o SeletorArquivo exige
        seletorArquivo = SeletorArquivo(this)
        atualizadorLoja = AtualizadorLoja(this)

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!ExternalLinks.isExternal(request.url)) return false
                ExternalLinks.open(this@MainActivity, request.url)
                return true
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                atualizarVoltar()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean = seletorArquivo.abrir(callback, params)
        }

        webAppInterface = WebAppInterface(this, webView)
        webAppInterface.onBackStateChanged = { runOnUiThread { atualizarVoltar() } }
        webView.addJavascriptInterface(webAppInterface, "Android")
        onBackPressedDispatcher.addCallback(this, voltar)

        webAppInterface.reload()
        pedirPermissaoNotificacao()
        webAppInterface.startAutoUpdateChecker()
        atualizadorLoja.aoAbrir()
    }

    override fun onRestart() {
        super.onRestart()
        atualizadorLoja.aoVoltar()
    }

    override fun onDestroy() {
        webAppInterface.stopAutoUpdateChecker()
        webAppInterface.destroyPrintService()
        seletorArquivo.cancelarPendente()
        atualizadorLoja.aoDestruir()
        super.onDestroy()
    }

    private fun atualizarVoltar() {
        voltar.isEnabled = webAppInterface.shouldInterceptBack || webAppInterface.shouldMinimize || webView.canGoBack()
    }

    private fun pedirPermissaoNotificacao() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** Limpa cache, histórico, cookies e armazenamento da WebView e abre a página de novo. */
    fun hardReset() {
        webView.clearCache(true)
        webView.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        webAppInterface.reload()
        atualizarVoltar()
    }

    fun mostrarAvisoBateriaSeNecessario() {
    }
}
