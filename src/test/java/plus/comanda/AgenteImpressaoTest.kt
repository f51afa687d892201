/*
 * Drives the print agent through the same bridge methods the page calls, against a local server
 * and printer started by Bancada. Each test opens the app with the print service bound. It then
 * uses iniciar to run a bridge call and deliver the service starts it queued, since Robolectric
 * doesn't run onStartCommand by itself. Results are checked in three places: the scripts the page
 * receives through Pagina, the text the server and printer record, and the bridge getters. After
 * each test, encerrar destroys every created service so no polling carries over.
 */
package plus.comanda

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** O agente de impressão pela ponte, como a página o usa, contra os stand-ins de stubs/. */
@RunWith(RobolectricTestRunner::class)
class AgenteImpressaoTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ponte: WebAppInterface
    /**
     * Bound to the activity's WebView, it collects every script evaluated there while it waits.
     */
    private lateinit var pagina: Pagina

    @Before
    fun abrir() {
        Bancada.iniciar()
        val activity = Anfitriao.abrirApp().get()
        ponte = activity.ponte()
        pagina = Pagina(activity.findViewById(R.id.webview))
    }

    @After
    fun encerrar() = Anfitriao.encerrar()

    /**
     * Bridge calls that start or stop polling only queue a startService. Delivering them at once
     * makes the service act on the call before the test starts waiting.
     */
    private fun iniciar(acao: () -> Unit) {
        acao()
        Anfitriao.entregarInicios(Anfitriao.servico)
    }

    /**
     * Posts a network job for the Cozinha queue and returns the id the server assigns. The text
     * goes into the JSON unescaped and is sent as plain text because payload_is_base64 is 0.
     */
    private fun novoJob(loja: String, porta: Int, texto: String): Int = Bancada.postar(
        loja, "novo_job.php",
        """{"queue_name":"Cozinha","type":"network","address":"127.0.0.1","port":$porta,"payload":"$texto","payload_is_base64":0}"""
    ).getInt("id")

    @Test
    fun saveDomainImprimePedidosDaLojaEClearDomainPara() {
        iniciar { ponte.saveDomain("demo") }
        // Saving the store must start polling, bring the agent online and switch to active
        // printing with one queue.
        pagina.esperar("onPrintPollingChanged(true)")
        pagina.esperar("onAgentStatusChanged('online')")
        pagina.esperar("onPrintingModeChanged('active', 1)")
        // The bridge returns strings such as "true" and "false", not booleans.
        assertEquals("true", ponte.isPrintingEnabled())
        assertEquals("active", ponte.getPrintMode())
        assertEquals("Cozinha", JSONArray(ponte.getPrintQueues()).getJSONObject(0).getString("name"))

        // The job is expected to reach the printer and then report printing and done to the
        // server, in that order, before the page gets the result.
        val id = novoJob("demo", 9100, "Pedido da mesa 7")
        Bancada.esperar(Bancada.impressora, "Pedido da mesa 7")
        Bancada.esperar(Bancada.servidor, "status job #$id (demo): printing")
        Bancada.esperar(Bancada.servidor, "status job #$id (demo): done")
        pagina.esperar("onPrintJobProcessed($id, 'done', \"Impressão concluída\")")

        // Impressora que não atende: erro no servidor e na página
        val falho = novoJob("demo", 9, "Pedido perdido")
        Bancada.esperar(Bancada.servidor, "status job #$falho (demo): error")
        pagina.esperar("onPrintJobProcessed($falho, 'error'")

        // Impressora compartilhada do Windows: a mensagem de erro chega à página como é
        val compartilhada = "\\\\caixa\\cozinha"
        // JSONObject builds this body so that the backslashes in the share path are escaped
        // correctly.
        val semHost = Bancada.postar(
            "demo", "novo_job.php",
            JSONObject(mapOf("queue_name" to "Cozinha", "type" to "network", "address" to compartilhada, "payload" to "x", "payload_is_base64" to 0)).toString()
        ).getInt("id")
        val script = pagina.esperar("onPrintJobProcessed($semHost, 'error'")
        // The argument list is wrapped in brackets and parsed as a JSON array. org.json accepts
        // the single-quoted 'error', so index 2 is the message that follows the id and status, and
        // it must equal the address unchanged.
        assertEquals(compartilhada, JSONArray("[" + script.substringAfter("onPrintJobProcessed(").substringBeforeLast(");") + "]").getString(2))

        iniciar { ponte.clearDomain() }
        pagina.esperar("onPrintPollingChanged(false)")
        pagina.esperar("onAgentStatusChanged('offline')")
        assertEquals("false", ponte.isPrintPollingActive())
        // After clearDomain the service is expected to have stopped itself.
        assertTrue(shadowOf(Anfitriao.servico).isStoppedBySelf)
    }

    @Test
    fun estadoDoAgentePelaPonte() {
        // A store with no queues still starts polling.
        iniciar { ponte.startPrintPolling("semfila") }
        pagina.esperar("onPrintPollingChanged(true)")
        assertEquals("true", ponte.isPrintPollingActive())
        // Pausing reports paused to the page and makes isPrintPollingActive return "false" until
        // resume.
        ponte.pausePrintPolling()
        pagina.esperar("onAgentStatusChanged('paused')")
        assertEquals("false", ponte.isPrintPollingActive())
        ponte.resumePrintPolling()
        assertEquals("true", ponte.isPrintPollingActive())

        // With no queues, printing is disabled, the mode is inactive and the queue list is an
        // empty JSON array.
        assertEquals("false", ponte.isPrintingEnabled())
        assertEquals("inactive", ponte.getPrintMode())
        assertEquals("[]", ponte.getPrintQueues())
        val agente = ponte.getAgentId()
        assertTrue(agente.startsWith("AGNT-"))
        val info = org.json.JSONObject(ponte.getPrintAgentInfo())
        assertEquals("semfila", info.getString("subdomain"))
        assertEquals(agente, info.getString("agent_id"))

        // The length of the server's text so far is passed to esperar, so only requests made after
        // the two forced calls count.
        val antes = Bancada.servidor.readText()
        ponte.forceSyncQueues()
        ponte.forceHeartbeat()
        Bancada.esperar(Bancada.servidor, "semfila.printagent.example /api/print/queues.php", antes.length)
        Bancada.esperar(Bancada.servidor, "semfila.printagent.example /api/agent/register.php", antes.length)

        // O agent_id fica para depois de reiniciar o app
        iniciar { ponte.stopPrintPolling() }
        // The service is destroyed first. A new WebAppInterface built from the application alone
        // must then read the same persisted agent id.
        Anfitriao.encerrar()
        assertEquals(agente, WebAppInterface(app).getAgentId())
    }

    @Test
    fun lojaDesconhecidaFalhaOHeartbeatAteOffline() {
        iniciar { ponte.startPrintPolling("desconhecida") }
        // The first failure comes from starting polling. The two forced heartbeats bring the count
        // to 3 of 3, after which the agent goes offline.
        pagina.esperar("onHeartbeatFailed(1, 3)")
        ponte.forceHeartbeat()
        ponte.forceHeartbeat()
        pagina.esperar("onHeartbeatFailed(3, 3)")
        pagina.esperar("onAgentStatusChanged('offline')")
    }

    @Test
    fun impressaoDiretaNaRedeENoBluetooth() {
        val texto = "Impressão direta de teste"
        // NO_WRAP keeps line breaks out of the Base64 text sent to the bridge.
        val base64 = Base64.encodeToString(texto.toByteArray(), Base64.NO_WRAP)
        assertEquals("true", ponte.printToNetwork("127.0.0.1", 9100, base64))
        Bancada.esperar(Bancada.impressora, texto)

        val adaptador = app.getSystemService(BluetoothManager::class.java).adapter
        // The Bluetooth adapter starts disabled here, so the bridge reports "false" until it is
        // enabled.
        assertEquals("false", ponte.isBluetoothAvailable())
        shadowOf(adaptador).setEnabled(true)
        val impressora = adaptador.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(impressora).setName("Térmica")
        shadowOf(impressora).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adaptador).setBondedDevices(setOf(impressora))

        assertEquals("true", ponte.isBluetoothAvailable())
        val lista = JSONArray(ponte.getBluetoothDevices()).getJSONObject(0)
        assertEquals("Térmica", lista.getString("name"))
        assertEquals("00:11:22:33:44:55", lista.getString("address"))
        assertEquals("true", ponte.printToBluetooth("00:11:22:33:44:55", base64))
        // Besides the bonded printer, the bridge refuses a malformed address and an unbonded
        // address.
        assertEquals("false", ponte.printToBluetooth("impressora-1", base64))
        assertEquals("false", ponte.printToBluetooth("66:77:88:99:AA:BB", base64))
    }

    @Test
    fun impressaoVoltaNoBootNaAtualizacaoENaRecriacao() {
        val prefs = app.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
        // Clearing the started services makes the next check see only what the receiver starts.
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With no saved store, the receiver starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        prefs.edit().putString("saved_subdomain", "semfila").commit()
        // Both boot and package replacement must start polling with the saved store as an extra.
        for (acao in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            BootReceiver().onReceive(app, Intent(acao))
            val inicio = shadowOf(app).nextStartedService
            assertEquals(PrintForegroundService.ACTION_START_POLLING, inicio.action)
            assertEquals("semfila", inicio.getStringExtra(PrintForegroundService.EXTRA_SUBDOMAIN))
        }

        // Recriado pelo sistema sem intent: religa pela loja salva
        val servico = Anfitriao.servico
        // A null intent is what the system passes when it recreates a sticky service. The service
        // must fall back to the saved store and stay sticky.
        assertEquals(android.app.Service.START_STICKY, servico.onStartCommand(null, 0, 1))
        assertEquals("true", ponte.isPrintPollingActive())
        assertEquals("semfila", org.json.JSONObject(ponte.getPrintAgentInfo()).getString("subdomain"))

        // START sem loja: sai limpo
        val outro = Anfitriao.criarServico()
        val semLoja = Intent(app, PrintForegroundService::class.java).setAction(PrintForegroundService.ACTION_START_POLLING)
        // An explicit START without the store extra doesn't use the saved store, which is still
        // set above. It returns START_NOT_STICKY, leaves the foreground and stops itself.
        assertEquals(android.app.Service.START_NOT_STICKY, outro.onStartCommand(semLoja, 0, 2))
        assertTrue(shadowOf(outro).isStoppedBySelf)
        assertTrue(shadowOf(outro).isForegroundStopped)
        assertFalse(outro.getPrintService()!!.isPollingActive())
    }

    @Test
    fun notificacaoEWakeLockDuranteOPolling() {
        iniciar { ponte.startPrintPolling("semfila") }
        val servico = shadowOf(Anfitriao.servico)
        // Polling runs as a foreground service whose notification names the connected store.
        assertEquals(PrintForegroundService.NOTIFICATION_ID, servico.lastForegroundNotificationId)
        assertEquals(
            "Conectado a semfila.comanda.plus",
            servico.lastForegroundNotification.extras.getString("android.text")
        )
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertEquals(1, shadowOf(wakeLock).timesHeld)
        // Advancing the main looper by RENOVAR_MS triggers one renewal, so the wake lock has been
        // acquired twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RenovadorWakeLock.RENOVAR_MS))
        assertEquals(2, shadowOf(wakeLock).timesHeld)

        iniciar { ponte.stopPrintPolling() }
        assertFalse(wakeLock.isHeld)
        assertTrue(servico.isForegroundStopped)
        // Advancing another RENOVAR_MS after stopping shows that no renewal is left scheduled to
        // take the lock again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RenovadorWakeLock.RENOVAR_MS))
        assertFalse(wakeLock.isHeld)
    }
}
