package plus.comanda

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A parte do Android que o Robolectric não faz (shared/NOTES.md), e nada além dela:
 * entregar o PrintForegroundService a quem o liga, rodar o onStartCommand dos inícios
 * pedidos e rodar o FirebaseInitProvider do manifesto.
 */
object Anfitriao {
    private var iniciosEntregues = 0
    private val servicos = mutableListOf<PrintForegroundService>()

    /** O último serviço criado. */
    val servico get() = servicos.last()

    /** Cria o serviço como o sistema faria e o entrega ao bindService do app. */
    fun criarServico(): PrintForegroundService {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PrintForegroundService::class.java)
        val servico = Robolectric.buildService(PrintForegroundService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PrintForegroundService::class.java), servico.onBind(intent)
        )
        servicos += servico
        return servico
    }

    /** Destrói os serviços criados, como o sistema faz, para nenhum polling passar ao próximo teste. */
    fun encerrar() {
        servicos.forEach { it.onDestroy() }
        servicos.clear()
    }

    /** Roda no serviço cada startService/startForegroundService pedido até agora. */
    fun entregarInicios(servico: PrintForegroundService) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            servico.onStartCommand(intent, 0, ++iniciosEntregues)
        }
    }

    /** Abre o app pelo launcher, com o serviço de impressão entregue ao bind. */
    fun abrirApp(): ActivityController<MainActivity> {
        firebase()
        criarServico()
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        ocioso()
        return controle
    }

    fun firebase() {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "plus.comanda.firebaseinitprovider")
        }
    }

    fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

    /** Salva a loja como o app a guarda (saved_subdomain). */
    fun salvarLoja(loja: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE).edit().putString("saved_subdomain", loja).commit()
}

/** A ponte como a página a vê: a interface registrada como `Android` na WebView do app. */
fun MainActivity.ponte() =
    shadowOf(findViewById<WebView>(R.id.webview)).getJavascriptInterface("Android") as WebAppInterface

/** Os scripts que chegam à página: roda a fila principal tarefa a tarefa e guarda cada um. */
class Pagina(private val webView: WebView) {
    val scripts = mutableListOf<String>()

    /** Espera um script com o trecho e o devolve. */
    fun esperar(trecho: String, ms: Long = 20_000): String {
        val looper = shadowOf(Looper.getMainLooper())
        val fim = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fim) {
            while (!looper.isIdle) {
                val antes = shadowOf(webView).lastEvaluatedJavascript
                looper.runOneTask()
                val depois = shadowOf(webView).lastEvaluatedJavascript
                if (depois != null && depois !== antes) scripts += depois
            }
            scripts.firstOrNull { it.contains(trecho) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("A página não recebeu $trecho; recebeu:\n${scripts.joinToString("\n")}")
    }
}
