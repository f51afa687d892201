package plus.comanda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * O início do app (README): a MainActivity sob o Robolectric, que faz as vezes do Android,
 * com os stand-ins de stubs/ no ar. Com -Dloja=<loja> a loja é salva pela ponte e a página
 * recarregada, como a página faz. Roda por -Dsegundos (padrão 15) e salva um PNG da tela.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class Inicio {
    @Test
    fun iniciar() {
        Bancada.iniciar()
        val activity = Anfitriao.abrirApp().get()
        val servico = Anfitriao.servico
        val webView = activity.findViewById<WebView>(R.id.webview)
        val ponte = activity.ponte()
        val loja = System.getProperty("loja").orEmpty()
        if (loja.isNotBlank()) {
            ponte.saveDomain(loja)
            ponte.reload()
        }

        val fim = System.currentTimeMillis() + 1000L * (System.getProperty("segundos")?.toLongOrNull() ?: 15)
        while (System.currentTimeMillis() < fim) {
            Anfitriao.entregarInicios(servico)
            Anfitriao.ocioso()
            Thread.sleep(100)
        }
        println("Página aberta: ${shadowOf(webView).lastLoadedUrl}")
        println("Agente: ${ponte.getPrintAgentInfo()}")
        print(Bancada.impressora.readText())
        Bancada.servidor.readLines().filter { "status job" in it }.forEach(::println)

        val png = File("target/inicio.png").absoluteFile
        val tela = activity.window.decorView
        val bitmap = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        tela.draw(canvas)
        // Um diálogo aberto (o aviso de bateria) vai por cima, no meio da tela
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { aviso ->
            canvas.translate((tela.width - aviso.width) / 2f, (tela.height - aviso.height) / 2f)
            aviso.draw(canvas)
        }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela salva em: $png")
    }
}
