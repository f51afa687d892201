package plus.comanda

import android.content.Intent

/** Alternâncias de teste; nesta build são todas inertes. */
object ModoTeste {
    /**
     * Every toggle returns its off value, false or null, whatever the intent.
     */
    fun forcarSamsung(intent: Intent?): Boolean = false

    fun limiteFundoMs(intent: Intent?): Long? = null

    fun quadroFixo(intent: Intent?): Int? = null
}
