/*
 * Checks the print agent's rules. Pure rules (ReligarRegras, RenovadorWakeLock) get fake
 * callbacks. PrintService runs against the local store server and printer that Bancada starts;
 * each store name selects a server behaviour, noted where it is used. Service events go into a
 * synchronized list, and request counts come from the server log after an offset taken before each
 * action. Every service started is destroyed after the test.
 */
package plus.comanda

import android.net.ConnectivityManager
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** As regras em que o agente de impressão se apoia. */
@RunWith(RobolectricTestRunner::class)
class RegrasImpressaoTest {
    /**
     * Synchronized because the service's callbacks may run off the test thread.
     */
    private val eventos: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val servicos = mutableListOf<PrintService>()

    @After
    fun destruir() = servicos.forEach { it.destroy() }

    /**
     * The callbacks are set before startPolling so the first events are not missed.
     */
    private fun agente(loja: String): PrintService {
        Bancada.iniciar()
        val servico = PrintService(RuntimeEnvironment.getApplication())
        servico.onHeartbeatFailed = { falhas, max -> eventos += "falha $falhas/$max" }
        servico.onAgentStatusChanged = { eventos += it }
        servico.onPrintingModeChanged = { ativo, filas -> eventos += "modo $ativo $filas" }
        servicos += servico
        servico.startPolling(loja)
        return servico
    }

    /**
     * Waits up to 20 s for at least vezes copies of the event, running main-looper work between
     * checks.
     */
    private fun esperar(evento: String, vezes: Int = 1) {
        val fim = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < fim) {
            Anfitriao.ocioso()
            if (eventos.count { it == evento } >= vezes) return
            Thread.sleep(50)
        }
        throw AssertionError("Sem '$evento' em $eventos")
    }

    /**
     * The log length now serves as an offset, so later counts skip requests from earlier tests.
     */
    private fun logAgora(): Int {
        Bancada.iniciar()
        return Bancada.servidor.readText().length
    }

    /**
     * Counts server log lines after the offset that contain "<loja>.printagent.example
     * <endpoint>".
     */
    private fun pedidos(loja: String, endpoint: String, desde: Int) =
        Bancada.servidor.readText().substring(desde).lines().count { it.contains("$loja.printagent.example $endpoint") }

    @Test
    fun religar() {
        val boot = ReligarRegras.ACAO_BOOT
        assertEquals("loja", ReligarRegras.religarNoBroadcast(boot, " loja "))
        assertEquals("loja", ReligarRegras.religarNoBroadcast(ReligarRegras.ACAO_PACOTE_TROCADO, "loja"))
        assertNull(ReligarRegras.religarNoBroadcast(boot, "  "))
        assertNull(ReligarRegras.religarNoBroadcast("android.intent.action.SCREEN_ON", "loja"))

        fun comando(nulo: Boolean, acao: String?, extra: String?, salvo: String?) =
            ReligarRegras.comandoNoStart(nulo, acao, extra, salvo, "LIGAR", "DESLIGAR")
        assertEquals(ReligarRegras.Comando.Ligar("salva"), comando(true, "LIGAR", "outra", " salva "))
        assertEquals(ReligarRegras.Comando.Nada, comando(true, null, null, null))
        assertEquals(ReligarRegras.Comando.Ligar("outra"), comando(false, "LIGAR", "outra", "salva"))
        assertEquals(ReligarRegras.Comando.Nada, comando(false, "LIGAR", " ", "salva"))
        assertEquals(ReligarRegras.Comando.Desligar, comando(false, "DESLIGAR", null, "salva"))
        assertEquals(ReligarRegras.Comando.Nada, comando(false, "OUTRA", "outra", "salva"))
    }

    @Test
    fun renovadorDoWakeLock() {
        val adquiridos = mutableListOf<Long>()
        val agendados = mutableListOf<Pair<Long, () -> Unit>>()
        var cancelados = 0
        val renovador = RenovadorWakeLock({ adquiridos += it }, { ms, t -> agendados += ms to t }, { cancelados++ })

        renovador.iniciar()
        assertEquals(listOf(RenovadorWakeLock.TIMEOUT_MS), adquiridos)
        assertEquals(RenovadorWakeLock.RENOVAR_MS, agendados.single().first)
        assertEquals(1, cancelados)
        agendados.removeAt(0).second()
        assertEquals(2, adquiridos.size)
        assertEquals(1, agendados.size)

        renovador.parar()
        assertEquals(2, cancelados)
        agendados.removeAt(0).second() // tarefa atrasada depois do parar
        assertEquals(2, adquiridos.size)
        assertTrue(agendados.isEmpty())
    }

    @Test
    fun heartbeatSoContaFalhaQuandoODominioEInvalido() {
        agente("bloqueada") // 403
        esperar("falha 1/3")
        agente("invalida") // 200 com "Domínio inválido"
        esperar("falha 1/3", vezes = 2)

        eventos.clear()
        val instavel = agente("instavel") // 5xx: erro temporário
        Bancada.esperar(Bancada.servidor, "instavel.printagent.example /api/agent/register.php")
        // Forces a heartbeat after registration, so a 5xx reply has a chance to show up as a
        // failure.
        instavel.forceHeartbeat()
        esperar("modo true 1")
        // Leaves time for a late failure event before checking that none came.
        Thread.sleep(500)
        Anfitriao.ocioso()
        assertFalse(eventos.any { it.startsWith("falha") })
    }

    @Test
    fun circuitBreakerAbreDepoisDeCincoFalhas() {
        val desde = logAgora()
        agente("instavel")
        esperar("modo true 1")
        val fim = System.currentTimeMillis() + 20_000
        while (pedidos("instavel", "/api/print/pending_jobs.php", desde) < 5 && System.currentTimeMillis() < fim) Thread.sleep(100)
        Thread.sleep(3_000)
        assertEquals(5, pedidos("instavel", "/api/print/pending_jobs.php", desde))
    }

    @Test
    fun pararDuranteASincronizacaoNaoReligaOsJobs() {
        val desde = logAgora()
        // Stopping while the initial queue sync is still waiting for its reply must not start job
        // polling afterwards.
        agente("instavel").stopPolling() // a sincronização de filas do início ainda está no ar
        Bancada.esperar(Bancada.servidor, "instavel.printagent.example /api/print/queues.php", desde)
        Thread.sleep(2_000)
        assertEquals(0, pedidos("instavel", "/api/print/pending_jobs.php", desde))
    }

    @Test
    fun perderOWifiComDadosMoveisLigadosNaoDerrubaOAgente() {
        var desde = logAgora()
        val servico = agente("semfila")
        Bancada.esperar(Bancada.servidor, "semfila.printagent.example /api/agent/register.php", desde)
        val conectividade = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // single() also checks that the service registers exactly one network callback.
        val monitor = shadowOf(conectividade).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        val dados = ShadowNetwork.newInstance(2)
        monitor.onAvailable(wifi)
        monitor.onAvailable(dados)
        // With mobile data still available, losing wifi must not stop the heartbeat's register
        // request.
        monitor.onLost(wifi)
        desde = logAgora()
        servico.forceHeartbeat()
        Bancada.esperar(Bancada.servidor, "semfila.printagent.example /api/agent/register.php", desde)

        // Sem rede nenhuma: o agente fica offline
        monitor.onLost(dados)
        desde = logAgora()
        servico.forceHeartbeat()
        Thread.sleep(1_000)
        assertEquals(0, pedidos("semfila", "/api/agent/register.php", desde))
    }

    @Test
    fun modoAtivoEInativoSeguemAsFilas() {
        val servico = agente("troca")
        esperar("modo true 1")
        assertTrue(servico.isPrintingEnabled())
        Bancada.postar("troca", "filas.php", """{"queues": []}""")
        esperar("modo false 0")
        assertFalse(servico.isPrintingEnabled())
        assertEquals("inactive", servico.getPrintMode())
        val desde = logAgora()
        Thread.sleep(2_000)
        assertEquals(0, pedidos("troca", "/api/print/pending_jobs.php", desde))
    }
}
