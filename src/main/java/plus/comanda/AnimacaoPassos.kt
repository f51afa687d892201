package plus.comanda

/**
 * Máquina de estados de uma animação por quadros: desenha o quadro 0, 1, …,
 * total-1 e volta ao 0, repetindo enquanto estiver rodando.
 *
 * Não depende do Android: o desenho, o agendamento e o cancelamento chegam
 * como funções recebidas no construtor. Cada passo é um bloco agendado; só
 * avança (e agenda o próximo) se `rodando`, e `parar()` derruba a cadeia.
 */
class AnimacaoPassos(
    private val total: Int,
    private val quadroMs: Long,
    private val desenhar: (passo: Int) -> Unit,
    private val agendar: (atrasoMs: Long, comando: () -> Unit) -> Unit,
    private val cancelarAgendado: () -> Unit,
) {
    /** Passo (0-based) desenhado agora. */
    var atual: Int = 0
        private set

    /** Verdadeiro entre `iniciar()` e `parar()`. */
    var rodando: Boolean = false
        private set

    /**
     * Desenha o quadro atual e, se houver mais de um quadro, começa a
     * avançar. Com um quadro só, desenha e não agenda.
     */
    fun iniciar() {
        cancelarAgendado() // não empilha dois agendamentos
        // With zero or negative total nothing is drawn and rodando stays false, so the step's
        // modulo never divides by zero.
        if (total <= 0) return
        rodando = true
        // atual is not reset here, so a restart resumes from the last frame drawn.
        desenhar(atual)
        if (total > 1) agendarProximo()
    }

    /** Para a animação e derruba o agendamento pendente. */
    fun parar() {
        rodando = false
        cancelarAgendado()
    }

    /**
     * Each block reschedules itself, so only one block is pending at a time as long as iniciar
     * cancels first.
     */
    private fun agendarProximo() {
        agendar(quadroMs) {
            if (!rodando) return@agendar // parou: não avança nem reagenda
            atual = (atual + 1) % total // ciclo 0→1→…→0
            desenhar(atual)
            agendarProximo() // encadeia o próximo passo
        }
    }
}
