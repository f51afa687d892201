package plus.comanda

/**
 * Estado de bateria composto pelo ARMAZÉM (último isento, persistido) e pela
 * EXECUÇÃO (as 2 flags desta execução). A cada gravação, as chaves antigas
 * (`BateriaRegras.CHAVES_ANTIGAS`) são apagadas.
 */
class MemoriaBateria(
    private val armazem: ArmazemBateria,
    private val execucao: ExecucaoBateria,
) {
    /** Estado atual lido das preferências + das flags desta execução. */
    fun ler(): BateriaRegras.Estado {
        return BateriaRegras.Estado(
            ultimoIsento = armazem.lerBool(BateriaRegras.PREF_ULTIMO_ISENTO),
            agoraNaoNestaExecucao = execucao.agoraNao,
            jaFizSamsungNaoIsento = execucao.jaFizSamsungNaoIsento,
        )
    }

    /**
     * Grava o estado calculado: último isento + as 2 decisões desta execução,
     * e apaga as chaves antigas junto.
     */
    fun gravar(estado: BateriaRegras.Estado) {
        // The two flags change only in memory here. They reach storage only through
        // ExecucaoBateria.salvar.
        execucao.agoraNao = estado.agoraNaoNestaExecucao
        execucao.jaFizSamsungNaoIsento = estado.jaFizSamsungNaoIsento
        // The old keys are deleted in the same call that writes ultimo isento.
        armazem.gravar(
            mapOf(BateriaRegras.PREF_ULTIMO_ISENTO to estado.ultimoIsento),
            BateriaRegras.CHAVES_ANTIGAS
        )
    }
}
