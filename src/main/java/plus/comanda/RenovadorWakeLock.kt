package plus.comanda

/**
 * Renova o wake lock parcial periodicamente.
 *
 * PrintForegroundService adquire WakeLock(PARTIAL) com timeout (não é acquire()
 * indefinido); esta classe o readquire antes de vencer.
 *
 * A classe é pura (sem android.*). As três funções injetadas são pontos de acoplamento:
 *
 *  - [adquirir]            : chamado com timeout em ms a cada renovação
 *  - [agendar]             : agenda uma tarefa após um atraso em ms
 *  - [cancelarAgendado]    : cancela a tarefa previamente agendada (evita renovação tardia após stop)
 *
 * No PrintForegroundService, [adquirir] = `adquirirWakeLockPor`, [agendar] =
 * `handlerWakeLock.postDelayed`, [cancelarAgendado] = `handlerWakeLock.removeCallbacks`.
 *
 * [iniciar] cancela qualquer tarefa pendente ANTES de agendar.
 */
class RenovadorWakeLock(
    private val adquirir: (Long) -> Unit,
    private val agendar: (Long, () -> Unit) -> Unit,
    private val cancelarAgendado: () -> Unit
) {
    companion object {
        /** Timeout do WakeLock em ms (4 horas). */
        const val TIMEOUT_MS = 4L * 3600_000L
        /** Renovar a cada 1 hora (bem antes do vencimento de 4h). */
        const val RENOVAR_MS = 1L * 3600_000L
    }

    /**
     * ativo is read inside the scheduled task, which may run on a different thread from
     * iniciar/parar.
     */
    @Volatile
    var ativo: Boolean = false
        private set

    /**
     * Inicia (ou re-inicia) o ciclo de renovação.
     * Idempotente: chamar duas vezes cancela o agendamento anterior antes de adquirir.
     */
    fun iniciar() {
        // Cancela qualquer renovação pendente ANTES de marcar ativo.
        cancelarAgendado()
        ativo = true
        adquirir(TIMEOUT_MS)
        agendarProxima()
    }

    /**
     * Para o ciclo de renovação e cancela qualquer agendamento pendente.
     */
    fun parar() {
        // ativo is cleared before cancelling, so a task already running stops the chain.
        ativo = false
        cancelarAgendado()
    }

    private fun agendarProxima() {
        // Each run schedules the next, so the chain only ends when ativo is false or the task is
        // cancelled.
        agendar(RENOVAR_MS) {
            // A task that runs after parar() does nothing here and ends the chain.
            if (ativo) {
                adquirir(TIMEOUT_MS)
                agendarProxima()
            }
        }
    }
}
