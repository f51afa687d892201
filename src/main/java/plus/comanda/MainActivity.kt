/*
 * Hosts the store panel in one WebView and links it to the native side: the JavaScript bridge
 * registered as `Android`, a file picker, routing for external links, and a back handler the page
 * can steer. onCreate builds the helpers first: the file picker during creation, the battery run
 * state restored from any saved Bundle, and battery memory kept in ComandaPlusPrefs. It then loads
 * the page, asks for notification permission, starts the update checker and may show the battery
 * dialog. onStop, onRestart and onSaveInstanceState pass times to ExecucaoBateria so that a long
 * absence counts as a fresh opening. onDestroy undoes what onCreate started.
 */
package plus.comanda

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Tela única do app: a WebView do painel da loja com a ponte JavaScript (`Android`),
 * o seletor de arquivos, os links externos e o botão voltar como a página pede.
 */
class MainActivity : AppCompatActivity() {

    /**
     * All of these are assigned in onCreate, so any callback that runs before it would throw on an
     * uninitialized property.
     */
    private lateinit var webView: WebView
    private lateinit var webAppInterface: WebAppInterface
    private lateinit var seletorArquivo: SeletorArquivo
    private lateinit var atualizadorLoja: AtualizadorLoja
    private lateinit var execucaoBateria: ExecucaoBateria
    private lateinit var memoriaBateria: MemoriaBateria
    /**
     * Non-null only while the battery dialog is on screen. The dismiss listener sets it back to
     * null, and it stops a second dialog from opening.
     */
    private var avisoBateria: AlertDialog? = null

    // Ligado só quando alguém trata o voltar; desligado, vale o padrão do Android.
    private val voltar = object : OnBackPressedCallback(false) {
        // Checks in priority order. A page that asked to intercept back gets a JavaScript call.
        // Otherwise, a page that asked to minimize sends the task to the background. Otherwise,
        // WebView history goes back one step. After any branch the enabled flag is recomputed,
        // because going back can change canGoBack.
        override fun handleOnBackPressed() {
            when {
                // The guard on window.comanda makes the call do nothing on a page that doesn't
                // define the handler, and the script result is ignored.
                webAppInterface.shouldInterceptBack -> webView.evaluateJavascript(
                    "if (window.comanda && window.comanda.onBackPressed) { window.comanda.onBackPressed(); }",
                    null
                )
                // With true, the task goes to the background even when this activity is not its
                // root, and the activity is kept rather than finished.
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
        // After recreation the run state is read back through the Bundle's getBoolean and getLong.
        // On a cold start aoCriar receives null.
        execucaoBateria = savedInstanceState?.let { ExecucaoBateria.aoCriar(it::getBoolean, it::getLong) }
            ?: ExecucaoBateria.aoCriar(null)
        val prefs = getSharedPreferences("ComandaPlusPrefs", MODE_PRIVATE)
        // This adapter gives MemoriaBateria plain boolean storage: a missing key reads as false.
        // Writes and removals go into one editor and one asynchronous apply, so each batch lands
        // together.
        memoriaBateria = MemoriaBateria(object : ArmazemBateria {
            override fun lerBool(chave: String) = prefs.getBoolean(chave, false)
            override fun gravar(valores: Map<String, Boolean>, apagar: List<String>) {
                val edicao = prefs.edit()
                valores.forEach { (chave, valor) -> edicao.putBoolean(chave, valor) }
                apagar.forEach { edicao.remove(it) }
                edicao.apply()
            }
        }, execucaoBateria)

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load in-app URLs itself. External ones are
                // handed to ExternalLinks, and returning true keeps them out of the WebView.
                if (!ExternalLinks.isExternal(request.url)) return false
                ExternalLinks.open(this@MainActivity, request.url)
                return true
            }

            // Every history change, reloads included, can flip canGoBack, so the back callback is
            // refreshed here.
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
        // The bridge can report its flags from a thread other than the main one, so the refresh is
        // posted to the UI thread, where the WebView may be queried.
        webAppInterface.onBackStateChanged = { runOnUiThread { atualizarVoltar() } }
        webView.addJavascriptInterface(webAppInterface, "Android")
        // Registering with the activity as lifecycle owner ties the callback to this activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, voltar)

        // The first page load goes through the bridge, the same path hardReset and the page's own
        // reload use.
        webAppInterface.reload()
        pedirPermissaoNotificacao()
        webAppInterface.startAutoUpdateChecker()
        atualizadorLoja.aoAbrir()
        mostrarAvisoBateriaSeNecessario()
    }

    override fun onRestart() {
        super.onRestart()
        atualizadorLoja.aoVoltar()
        // Muito tempo no fundo: a volta conta como abertura nova e o aviso é checado de novo
        val limite = ModoTeste.limiteFundoMs(intent) ?: BateriaRegras.FUNDO_ABERTURA_MS
        // onStop stored when the app left the foreground. aoVoltar gets the current
        // elapsedRealtime and the limit, and returns true when this return counts as a new
        // opening.
        if (execucaoBateria.aoVoltar(SystemClock.elapsedRealtime(), limite)) mostrarAvisoBateriaSeNecessario()
        // deveFecharAberto decides from two facts: whether a dialog is open, and whether the app
        // is now exempt, for example after the user changed the setting in the system screens
        // while away.
        if (BateriaRegras.deveFecharAberto(avisoBateria != null, isentoBateria())) avisoBateria?.dismiss()
    }

    override fun onStop() {
        super.onStop()
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so changes to the
        // wall clock don't distort the time spent in the background.
        execucaoBateria.aoIrAoFundo(SystemClock.elapsedRealtime())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the run state lets a recreated activity continue the same run instead of treating
        // it as a new opening.
        execucaoBateria.salvar(outState::putBoolean, outState::putLong)
    }

    override fun onDestroy() {
        webAppInterface.stopAutoUpdateChecker()
        webAppInterface.destroyPrintService()
        seletorArquivo.cancelarPendente()
        atualizadorLoja.aoDestruir()
        avisoBateria?.dismiss()
        super.onDestroy()
    }

    private fun atualizarVoltar() {
        // The callback is enabled only when one of the three branches in handleOnBackPressed has
        // something to do. Otherwise the system's default back applies.
        voltar.isEnabled = webAppInterface.shouldInterceptBack || webAppInterface.shouldMinimize || webView.canGoBack()
    }

    private fun pedirPermissaoNotificacao() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The result of the request,
        // with code 1, isn't handled here.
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
        // clearHistory removed the back entries, so the back callback is recomputed after the
        // reload.
        atualizarVoltar()
    }

    private fun isentoBateria() =
        (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)

    /** Abre o aviso de otimização de bateria quando as regras pedem e ele não está aberto. */
    fun mostrarAvisoBateriaSeNecessario() {
        // A missing or blank saved_subdomain counts as no store.
        val temLoja = !getSharedPreferences("ComandaPlusPrefs", MODE_PRIVATE).getString("saved_subdomain", null).isNullOrBlank()
        // The evaluation's new state is persisted even when the dialog ends up not shown or is
        // already open.
        val avaliacao = BateriaRegras.avaliar(isentoBateria(), memoriaBateria.ler(), temLoja)
        memoriaBateria.gravar(avaliacao.novoEstado)
        if (avaliacao.mostrar && avisoBateria == null) abrirAvisoBateria()
    }

    private fun abrirAvisoBateria() {
        // The manufacturer-specific texts are used when the device's manufacturer matches or a
        // test intent forces them.
        val samsung = BateriaRegras.ehSamsung(Build.MANUFACTURER) || ModoTeste.forcarSamsung(intent)
        val textos = BateriaRegras.textos(samsung)
        val corpo = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
        fun texto(t: String?) = TextView(this).also { it.text = t; corpo.addView(it) }
        fun botao(t: String, aoTocar: () -> Unit) =
            Button(this).also { it.text = t; it.setOnClickListener { aoTocar() }; corpo.addView(it) }

        texto(textos.corpo)
        // The manufacturer-specific steps follow the intro, each on its own line with a bullet.
        if (textos.linhasSamsung.isNotEmpty()) texto(BateriaRegras.SAMSUNG_INTRO + textos.linhasSamsung.joinToString("") { "\n• $it" })
        // Galeria do passo a passo: um quadro por vez, com a linha a tocar marcada
        val quadro = texto(null)
        val fixo = ModoTeste.quadroFixo(intent)
        val quadros = BateriaRegras.quadros(samsung).let { if (fixo != null) listOf(it[fixo]) else it }
        val handler = Handler(Looper.getMainLooper())
        // Holds the single pending frame change, so cancelarAgendado can remove it. Each new
        // schedule replaces the stored runnable.
        var agendado: Runnable? = null
        // desenhar puts the screen name on top, then the lines, then the caption. The line at
        // index tocar gets an arrow and the others get four spaces. Example: with lines A and B
        // and tocar = 1, the text is the screen name, "    A", "➜ B", then the caption.
        val animacao = AnimacaoPassos(
            quadros.size, BateriaRegras.QUADRO_MS,
            desenhar = { passo ->
                val q = quadros[passo]
                quadro.text = q.linhas.withIndex().joinToString("\n", "${q.tela}\n", "\n${q.legenda}") { (i, linha) ->
                    if (i == q.tocar) "➜ $linha" else "    $linha"
                }
            },
            agendar = { atraso, comando -> agendado = Runnable { comando() }.also { handler.postDelayed(it, atraso) } },
            cancelarAgendado = { agendado?.let { handler.removeCallbacks(it) } },
        )
        // Each action opens its settings screen. After the app-details button, the details hint is
        // added when there is one.
        for ((rotulo, tela) in textos.acoes) {
            botao(rotulo) { abrirTelaBateria(tela) }
            if (tela == BateriaRegras.Tela.DETALHES_APP) textos.dicaDetalhes?.let { texto(it) }
        }
        // Empty until the "already did it" button fills it with the path text or the "not yet"
        // text.
        val mensagem = texto(null)
        botao(textos.agoraNao) {
            memoriaBateria.gravar(BateriaRegras.aoAgoraNao(memoriaBateria.ler()))
            avisoBateria?.dismiss()
        }
        botao(textos.jaFiz) {
            // The exemption is checked again live on each tap. The path text takes precedence over
            // "not yet", and the dialog may close in the same tap.
            val resposta = BateriaRegras.aoJaFiz(isentoBateria(), memoriaBateria.ler(), samsung)
            memoriaBateria.gravar(resposta.novoEstado)
            if (resposta.mostrarCaminho) mensagem.text = textos.caminhoSamsung
            else if (resposta.mostrarAindaNao) mensagem.text = textos.aindaNao
            if (resposta.fechar) avisoBateria?.dismiss()
        }

        // The dismiss listener runs for buttons, back and outside taps alike. It stops the
        // animation and clears the field, so the dialog can be shown again later.
        avisoBateria = AlertDialog.Builder(this)
            .setTitle(textos.titulo)
            .setView(ScrollView(this).apply { addView(corpo) })
            .setOnDismissListener { animacao.parar(); avisoBateria = null }
            .show()
        animacao.iniciar()
    }

    /** Abre a tela de configuração pedida, ou a primeira das alternativas que algum app abre. */
    private fun abrirTelaBateria(pedida: BateriaRegras.Tela) {
        // Tries each alternative in order and stops at the first startActivity that succeeds. If
        // none succeeds, nothing happens.
        for (tela in BateriaRegras.tentativas(pedida)) {
            val intent = Intent(BateriaRegras.acaoDe(tela))
            // Per-app settings screens need a package: URI naming this app.
            if (BateriaRegras.precisaPacote(tela)) intent.data = Uri.parse("package:$packageName")
            try {
                startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                // Nenhum app abre esta tela: tenta a próxima
            }
        }
    }
}
