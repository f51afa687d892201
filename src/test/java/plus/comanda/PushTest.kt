/*
 * Tests push with the real Firebase Messaging client. The service is built through Robolectric's
 * service controller, and the bridge is called the way the page calls it. Firebase tasks do not
 * finish here, so topic changes are read from the client's preference file. The tests cover a new
 * token reaching the bridge and queueing a subscribe to the store's topic, messages turning into
 * notifications that open MainActivity, and clearDomain queueing an unsubscribe and stopping the
 * print service.
 */
package plus.comanda

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Push pelo cliente real do Firebase: o serviço como o sistema o cria e a ponte como a página a chama. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each call builds and creates a new service instance, the way the system would start it.
     */
    private fun servico() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * As Tasks do Firebase não terminam aqui: o que se vê é a fila de tópicos (TopicsStore) que o cliente
     * grava em com.google.android.gms.appid. Lê-se o arquivo: o FirebaseApp vive entre os testes da
     * sandbox, e o SharedPreferences do cliente pode ser de um teste anterior.
     */
    private fun filaDeTopicos(): List<String> {
        val arquivo = File(FirebaseApp.getInstance().applicationContext.dataDir, "shared_prefs/com.google.android.gms.appid.xml")
        // Takes the text of the topic_operation_queue element and splits it on commas. If the file
        // or the element is missing, the list is empty.
        val fila = Regex("\"topic_operation_queue\">([^<]*)<").find(if (arquivo.exists()) arquivo.readText() else "")
        return fila?.groupValues?.get(1)?.split(",").orEmpty()
    }

    private fun naFilaDeTopicos(operacao: String): Boolean {
        // Polls up to 100 times, 50 ms apart, running main-looper work each round.
        repeat(100) {
            Anfitriao.ocioso()
            if (operacao in filaDeTopicos()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun novoTokenFicaNaPonteEEntraNoTopicoDaLoja() {
        Anfitriao.salvarLoja("cantina")
        val activity = Anfitriao.abrirApp().get()
        // Checked before the token arrives, so a later entry can only come from onNewToken.
        assertFalse("S!loja_cantina" in filaDeTopicos())
        servico().onNewToken("token-1")
        assertEquals("token-1", activity.ponte().getFcmToken())
        assertTrue(naFilaDeTopicos("S!loja_cantina"))
    }

    @Test
    fun mensagemViraNotificacaoQueAbreOApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val gerenciador = app.getSystemService(NotificationManager::class.java)
        val servico = servico()
        // Clears all notifications first, so singleOrNull only sees the one from this message;
        // null means nothing was posted.
        fun receber(mensagem: RemoteMessage): Notification? {
            gerenciador.cancelAll()
            servico.onMessageReceived(mensagem)
            return shadowOf(gerenciador).allNotifications.singleOrNull()
        }

        // With the gcm.n.* keys, the RemoteMessage carries a notification payload with a title and
        // body.
        val comNotificacao = receber(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Novo pedido"); putString("gcm.n.body", "Mesa 4")
        }))!!
        assertEquals("COMANDA_PLUS_CHANNEL_V2", comNotificacao.channelId)
        assertEquals("Novo pedido", comNotificacao.extras.getString("android.title"))
        assertEquals("Mesa 4", comNotificacao.extras.getString("android.text"))
        // Tapping the notification opens MainActivity with from_notification set.
        val aberto = shadowOf(comNotificacao.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, aberto.component!!.className)
        assertTrue(aberto.getBooleanExtra("from_notification", false))

        // A data-only message takes its text from the title and message keys.
        val soDados = receber(RemoteMessage.Builder("123@fcm.googleapis.com")
            .addData("title", "Chamado").addData("message", "Mesa 7 chamou").build())!!
        assertEquals("COMANDA_PLUS_CHANNEL_V2", soDados.channelId)
        assertEquals("Chamado", soDados.extras.getString("android.title"))
        assertEquals("Mesa 7 chamou", soDados.extras.getString("android.text"))

        // A message with neither payload posts nothing.
        assertNull(receber(RemoteMessage.Builder("123@fcm.googleapis.com").build()))
    }

    @Test
    fun clearDomainSaiDoTopicoEParaAImpressao() {
        Anfitriao.salvarLoja("sorveteria")
        val activity = Anfitriao.abrirApp().get()
        // Drains services started at launch, so the last nextStartedService is the one clearDomain
        // starts.
        while (shadowOf(app).nextStartedService != null) Unit
        assertFalse("U!loja_sorveteria" in filaDeTopicos())
        activity.ponte().clearDomain()
        assertTrue(naFilaDeTopicos("U!loja_sorveteria"))
        assertNull(activity.ponte().getDomain())
        assertEquals(PrintForegroundService.ACTION_STOP_POLLING, shadowOf(app).nextStartedService.action)
    }
}
