/*
 * Receives an activity and offers three lifecycle hooks with empty bodies.
 */
package plus.comanda

import androidx.appcompat.app.AppCompatActivity

class AtualizadorLoja(activity: AppCompatActivity) {
    fun aoAbrir() {}

    fun aoDestruir() {}

    fun aoVoltar() {}
}
