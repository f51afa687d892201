/*
 * Checks the battery-optimization notice in two ways: through MainActivity under Robolectric, and
 * through the pure rules in BateriaRegras, ExecucaoBateria and AnimacaoPassos. The activity tests
 * save a store, open the app through Anfitriao, take the newest dialog from ShadowDialog and press
 * its buttons by their visible text. Anfitriao.ocioso runs after each tap so that work the click
 * posts has finished before the asserts. The PowerManager shadow fakes whether the app is exempt.
 * The one test that writes Build.MANUFACTURER puts the old value back in a finally block, so a
 * failed assert still restores it.
 */
package plus.comanda

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** O aviso de otimização de bateria pela MainActivity, e as regras em que ele se apoia. */
@RunWith(RobolectricTestRunner::class)
class AvisoBateriaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The memory test reads PREF_ULTIMO_ISENTO straight from this file, so this name must match
     * the one the app writes to.
     */
    private val prefs = app.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
    /**
     * This is the text set without the samsung flag; only the manufacturer test asks for
     * textos(true).
     */
    private val textos = BateriaRegras.textos(false)

    /**
     * Changes what the shadowed PowerManager reports for this package. Tests call it before the
     * activity checks exemption, either before opening the app or while it is stopped.
     */
    private fun isento(sim: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, sim)
    /**
     * Returns the ActivityController from abrirApp, so tests can pause, stop, recreate or resume
     * the same activity.
     */
    private fun abrirComLoja() = Anfitriao.salvarLoja("pizzaria").let { Anfitriao.abrirApp() }
    private fun aviso(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Searches the dialog's whole view tree with Android's findViewsWithText, which ignores case
     * and also accepts partial matches.
     */
    private fun Dialog.tem(texto: String) =
        ArrayList<View>().also { window!!.decorView.findViewsWithText(it, texto, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
    /**
     * single requires exactly one Button among the matches, so the label may also appear in body
     * text, but it must not be on two buttons.
     */
    private fun Dialog.tocar(texto: String) {
        ArrayList<View>().also { window!!.decorView.findViewsWithText(it, texto, View.FIND_VIEWS_WITH_TEXT) }
            .single { it is Button }.performClick()
        // Runs the work the click posted, so callers can assert on the dialog right away.
        Anfitriao.ocioso()
    }

    @Test
    fun avisoAbreComTextosEGaleriaQueAvanca() {
        abrirComLoja()
        val aviso = aviso()
        assertTrue(aviso.isShowing)
        // Without the samsung flag the text set has exactly one action, so single() also guards
        // that count.
        listOf(textos.titulo, textos.corpo, textos.acoes.single().first, textos.agoraNao, textos.jaFiz)
            .forEach { assertTrue(it, aviso.tem(it)) }
        // The samsung intro only belongs to the manufacturer variant of the notice.
        assertFalse(aviso.tem(BateriaRegras.SAMSUNG_INTRO))
        val (primeiro, segundo) = BateriaRegras.quadros(false)
        assertTrue(aviso.tem(primeiro.tela) && aviso.tem("➜ Comanda+") && aviso.tem(primeiro.legenda))
        // Moves the paused main-looper clock forward by exactly one frame, which is enough for the
        // gallery to advance once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BateriaRegras.QUADRO_MS))
        assertTrue(aviso.tem("➜ Sem restrições") && aviso.tem(segundo.legenda))
        assertFalse(aviso.tem(primeiro.legenda))

        // Clears earlier launches so that nextStartedActivity is the one the action button starts.
        shadowOf(app).clearNextStartedActivities()
        aviso.tocar(textos.acoes.single().first)
        assertEquals(BateriaRegras.ACAO_LISTA_OTIMIZACAO, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun agoraNaoCalaNestaExecucao() {
        val activity = abrirComLoja().get()
        val aviso = aviso()
        aviso.tocar(textos.agoraNao)
        assertFalse(aviso.isShowing)
        activity.ponte().saveDomain("pizzaria")
        Anfitriao.ocioso()
        assertTrue(aviso() === aviso && !aviso.isShowing)
    }

    @Test
    fun jaFizSemIsencaoEOLacoSamsung() {
        abrirComLoja()
        aviso().tocar(textos.jaFiz)
        assertTrue(aviso().isShowing && aviso().tem(textos.aindaNao))

        val fabricante = Build.MANUFACTURER
        // ReflectionHelpers writes the static field, so ehSamsung sees the new manufacturer when
        // the app opens again.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "samsung")
        try {
            Anfitriao.abrirApp()
            val samsung = BateriaRegras.textos(true)
            val aviso = aviso()
            (samsung.linhasSamsung + BateriaRegras.SAMSUNG_INTRO + samsung.dicaDetalhes!! + samsung.acoes.map { it.first })
                .forEach { assertTrue(it, aviso.tem(it)) }
            aviso.tocar(samsung.jaFiz)
            assertTrue(aviso.isShowing && aviso.tem(samsung.caminhoSamsung!!))
            aviso.tocar(samsung.jaFiz)
            assertFalse(aviso.isShowing)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", fabricante)
        }
    }

    @Test
    fun isencaoGanhaFechaOAvisoNaVolta() {
        val controle = abrirComLoja()
        controle.pause().stop()
        isento(true)
        controle.restart().resume()
        Anfitriao.ocioso()
        assertFalse(aviso().isShowing)
    }

    @Test
    fun estadoSobreviveARecriacaoEZeraDepoisDeUmaHoraNoFundo() {
        val controle = abrirComLoja()
        val aviso = aviso()
        aviso.tocar(textos.agoraNao)
        controle.recreate()
        Anfitriao.ocioso()
        assertTrue(aviso() === aviso)

        controle.pause().stop()
        // Advancing by exactly FUNDO_ABERTURA_MS is enough because the limit is inclusive, as
        // regrasDoAviso checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BateriaRegras.FUNDO_ABERTURA_MS))
        controle.restart().resume()
        Anfitriao.ocioso()
        assertTrue(aviso() !== aviso && aviso().isShowing)
    }

    @Test
    fun regrasDoAviso() {
        // A state with every flag set, so each case below shows which flags avaliar keeps or
        // clears.
        val tudo = BateriaRegras.Estado(ultimoIsento = true, agoraNaoNestaExecucao = true, jaFizSamsungNaoIsento = true)
        // Perdeu a isenção: recomeça do zero e mostra, mesmo depois de um "Agora não"
        assertEquals(BateriaRegras.Avaliacao(true, BateriaRegras.Estado()), BateriaRegras.avaliar(false, tudo, true))
        // The third argument false keeps the notice hidden, even though the exemption was lost.
        assertFalse(BateriaRegras.avaliar(false, tudo, false).mostrar)
        // With ultimoIsento already false, the same call does not show the notice.
        assertFalse(BateriaRegras.avaliar(false, tudo.copy(ultimoIsento = false), true).mostrar)
        // While exempt, the notice is not shown and the state comes back unchanged.
        assertEquals(BateriaRegras.Avaliacao(false, tudo), BateriaRegras.avaliar(true, tudo, true))
        // ehSamsung trims and ignores case, and null counts as false.
        assertTrue(BateriaRegras.ehSamsung(" SAMSUNG ") && !BateriaRegras.ehSamsung(null))

        // Laço Samsung: o primeiro "Já fiz" mostra o caminho, o segundo fecha e cala
        val primeiro = BateriaRegras.aoJaFiz(false, BateriaRegras.Estado(), samsung = true)
        assertTrue(primeiro.mostrarCaminho && !primeiro.fechar && primeiro.novoEstado.jaFizSamsungNaoIsento)
        val segundo = BateriaRegras.aoJaFiz(false, primeiro.novoEstado, samsung = true)
        assertTrue(segundo.fechar && segundo.aceitoSemIsencao)
        assertEquals(BateriaRegras.Estado(agoraNaoNestaExecucao = true), segundo.novoEstado)
        // Closing on the second press also sets agoraNaoNestaExecucao and clears the loop flag, so
        // the notice stays silent for the rest of the run.
        val outro = BateriaRegras.aoJaFiz(false, primeiro.novoEstado, samsung = false)
        // Without the samsung flag, the loop flag changes nothing: it shows aindaNao and never the
        // path.
        assertTrue(!outro.fechar && outro.mostrarAindaNao && !outro.mostrarCaminho)
        // When already exempt, "Já fiz" always closes, whatever the manufacturer.
        assertTrue(BateriaRegras.aoJaFiz(true, BateriaRegras.Estado(), samsung = true).fechar)

        val (lista, detalhes) = BateriaRegras.Tela.LISTA_OTIMIZACAO to BateriaRegras.Tela.DETALHES_APP
        // The list screen falls back to the app details screen; the details screen has no
        // fallback.
        assertEquals(listOf(lista, detalhes), BateriaRegras.tentativas(lista))
        assertEquals(listOf(detalhes), BateriaRegras.tentativas(detalhes))
        assertTrue(BateriaRegras.precisaPacote(detalhes) && !BateriaRegras.precisaPacote(lista))
        assertEquals(BateriaRegras.ACAO_DETALHES_APP, BateriaRegras.acaoDe(detalhes))

        // Example: with the background start at 1_000, a return at 1_000 + FUNDO_ABERTURA_MS
        // counts; a return 1_000 ms earlier does not.
        assertTrue(BateriaRegras.voltaContaComoAbertura(1_000, 1_000 + BateriaRegras.FUNDO_ABERTURA_MS))
        assertFalse(BateriaRegras.voltaContaComoAbertura(1_000, BateriaRegras.FUNDO_ABERTURA_MS))
        // SEM_FUNDO marks an activity that never went to the background, so no return time counts.
        assertFalse(BateriaRegras.voltaContaComoAbertura(BateriaRegras.SEM_FUNDO, Long.MAX_VALUE))
    }

    @Test
    fun execucaoBateria() {
        val salvo = mutableMapOf<String, Any>()
        // salvar takes one setter for Booleans and one for the Long; the map's set reference works
        // for both.
        ExecucaoBateria(agoraNao = true, jaFizSamsungNaoIsento = true, fundoDesde = 5).salvar(salvo::set, salvo::set)
        val execucao = ExecucaoBateria.aoCriar({ salvo[it] as Boolean }, { salvo[it] as Long })
        assertTrue(execucao.agoraNao && execucao.jaFizSamsungNaoIsento && execucao.fundoDesde == 5L)
        // With nothing saved, the run starts with every flag cleared.
        assertFalse(ExecucaoBateria.aoCriar(null).agoraNao)

        // Since fundoDesde is 5, a return at 3_600_004 is 3_599_999 ms later, one short of the
        // default limit. It does not count, but it still resets fundoDesde to -1.
        assertFalse(execucao.aoVoltar(4 + 3_600_000L))
        assertTrue(execucao.agoraNao && execucao.fundoDesde == -1L)
        execucao.aoIrAoFundo(0)
        // 100 ms against a limit of 100 counts as a new opening and clears both flags.
        assertTrue(execucao.aoVoltar(100, limiteMs = 100))
        assertFalse(execucao.agoraNao || execucao.jaFizSamsungNaoIsento)
        // fundoDesde went back to -1, so even Long.MAX_VALUE does not count.
        assertFalse(execucao.aoVoltar(Long.MAX_VALUE))
    }

    @Test
    fun memoriaGravaOUltimoIsentoEApagaAsChavesAntigas() {
        // commit writes synchronously, so the old keys exist before the app opens.
        BateriaRegras.CHAVES_ANTIGAS.forEach { prefs.edit().putBoolean(it, true).commit() }
        isento(true)
        Anfitriao.abrirApp()
        assertTrue(prefs.getBoolean(BateriaRegras.PREF_ULTIMO_ISENTO, false))
        BateriaRegras.CHAVES_ANTIGAS.forEach { assertFalse(it, prefs.contains(it)) }
    }

    @Test
    fun animacaoPassos() {
        val desenhados = mutableListOf<Int>()
        val fila = mutableListOf<() -> Unit>()
        var cancelados = 0
        // The test owns the queue of scheduled callbacks and runs them by hand, so each frame is
        // drawn only when it pops one.
        fun animacao(total: Int) = AnimacaoPassos(total, 10, { desenhados += it }, { _, c -> fila += c }, { cancelados++ })

        // With zero frames, iniciar draws and schedules nothing and the animation is not running.
        val nenhum = animacao(0).also { it.iniciar() }
        assertTrue(desenhados.isEmpty() && fila.isEmpty() && !nenhum.rodando)
        // A single frame is drawn once and nothing is scheduled.
        animacao(1).iniciar()
        assertTrue(desenhados == listOf(0) && fila.isEmpty())

        desenhados.clear()
        val dois = animacao(2).also { it.iniciar() }
        repeat(2) { fila.removeAt(0)() }
        // Running two queued steps draws frames 1 and then 0, so the animation wraps around.
        assertEquals(listOf(0, 1, 0), desenhados)
        val pendente = fila.removeAt(0)
        cancelados = 0
        dois.parar()
        // A callback queued before parar runs late here, but it must draw and schedule nothing.
        pendente()
        assertTrue(cancelados == 1 && !dois.rodando && fila.isEmpty() && desenhados == listOf(0, 1, 0))
    }
}
