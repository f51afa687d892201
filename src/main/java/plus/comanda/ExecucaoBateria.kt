package plus.comanda

/**
 * Estado por execução do diálogo de bateria: as flags "agora não" e
 * "já fiz Samsung não isento", mais o instante em que o app foi ao fundo.
 *
 * `fundoDesde` guarda o instante (ms) em que o app foi ao fundo; -1L quando
 * não há ida ao fundo pendente. Ao voltar (`aoVoltar`), se a volta conta
 * como nova abertura (`BateriaRegras.voltaContaComoAbertura`), as 2 flags
 * são zeradas.
 */
class ExecucaoBateria(
    @Volatile var agoraNao: Boolean = false,
    @Volatile var jaFizSamsungNaoIsento: Boolean = false,
    @Volatile var fundoDesde: Long = BateriaRegras.SEM_FUNDO,
) {
    companion object {
        const val CHAVE_AGORA_NAO = "plus.comanda.bateria.agora_nao"
        const val CHAVE_JA_FIZ_SAMSUNG = "plus.comanda.bateria.ja_fiz_samsung"
        const val CHAVE_FUNDO_DESDE = "plus.comanda.bateria.fundo_desde"

        /** Carrega as 3 flags pelas funções de leitura; sem `salvo`, começa zerado. */
        fun aoCriar(
            salvo: ((String) -> Boolean)?,
            salvoLong: (String) -> Long = { BateriaRegras.SEM_FUNDO },
        ): ExecucaoBateria {
            // Without a reader, fields take their defaults: false, false and -1L, meaning no
            // pending background mark.
            if (salvo == null) return ExecucaoBateria()
            // salvoLong defaults to returning -1L, so a caller passing only salvo still starts
            // with no background mark.
            return ExecucaoBateria(
                agoraNao = salvo(CHAVE_AGORA_NAO),
                jaFizSamsungNaoIsento = salvo(CHAVE_JA_FIZ_SAMSUNG),
                fundoDesde = salvoLong(CHAVE_FUNDO_DESDE),
            )
        }
    }

    /** App foi ao fundo: marca o instante, não limpa nada. */
    fun aoIrAoFundo(agora: Long) {
        fundoDesde = agora
    }

    /**
     * App voltou para a frente. Desarma o relógio e zera as 2 flags só se a
     * volta conta como abertura (ver `BateriaRegras.voltaContaComoAbertura`).
     * Devolve `true` quando zerou.
     */
    fun aoVoltar(agora: Long, limiteMs: Long = BateriaRegras.FUNDO_ABERTURA_MS): Boolean {
        val desde = fundoDesde
        fundoDesde = BateriaRegras.SEM_FUNDO // cada volta consome a marca uma vez só
        // desde may be -1L when no background mark was set. The default limit 3_600_000 ms is one
        // hour. The flags are zeroed only when the rule returns true.
        if (!BateriaRegras.voltaContaComoAbertura(desde, agora, limiteMs)) return false
        agoraNao = false
        jaFizSamsungNaoIsento = false
        return true
    }

    /** Persiste as 3 flags pelas funções de gravação recebidas. */
    fun salvar(guardar: (String, Boolean) -> Unit, guardarLong: (String, Long) -> Unit) {
        guardar(CHAVE_AGORA_NAO, agoraNao)
        guardar(CHAVE_JA_FIZ_SAMSUNG, jaFizSamsungNaoIsento)
        // fundoDesde is saved too, so a background mark survives recreation and the next aoVoltar
        // can still measure the gap.
        guardarLong(CHAVE_FUNDO_DESDE, fundoDesde)
    }
}
