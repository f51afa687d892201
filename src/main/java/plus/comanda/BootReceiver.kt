package plus.comanda

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BootReceiver — religa a impressão ao receber o broadcast.
 *
 * Lógica:
 * 1. Lê SharedPreferences: existe chave "saved_subdomain"?
 * 2. ReligarRegras decide, a partir da ação e do subdomínio, se religa.
 *    - SIM → inicia o PrintForegroundService com START_POLLING
 *    - NÃO → nada a fazer
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        val prefs = context.getSharedPreferences("ComandaPlusPrefs", Context.MODE_PRIVATE)
        // The file and key must match the ones the rest of the app writes, or the restart silently
        // never happens.
        val subdominio = prefs.getString("saved_subdomain", null)

        val subdominioParaIniciar = ReligarRegras.religarNoBroadcast(action, subdominio)

        // A null result means no restart, whatever the action was.
        if (subdominioParaIniciar == null) {
            Log.i(TAG, "$action: impressão não estava ligada (sem saved_subdomain), nada a fazer")
            return
        }

        Log.i(TAG, "$action: religando a impressão para $subdominioParaIniciar")

        val svcIntent = Intent(context, PrintForegroundService::class.java).apply {
            this.action = PrintForegroundService.ACTION_START_POLLING
            putExtra(PrintForegroundService.EXTRA_SUBDOMAIN, subdominioParaIniciar)
        }

        // startForegroundService can throw when the system refuses the start. The failure is only
        // logged and never retried.
        try {
            context.startForegroundService(svcIntent)
        } catch (e: Exception) {
            Log.e(TAG, "$action: não consegui religar a impressão: ${e.message}", e)
        }
    }
}
