package plus.comanda

/**
 * Regras puras (sem Android) que decidem quando religar o serviço de impressão.
 * O uso pertence ao serviço; a decisão pertence aqui.
 */
object ReligarRegras {
    const val ACAO_BOOT = "android.intent.action.BOOT_COMPLETED"
    const val ACAO_PACOTE_TROCADO = "android.intent.action.MY_PACKAGE_REPLACED"

    sealed class Comando {
        data class Ligar(val subdominio: String) : Comando()
        object Desligar : Comando()
        object Nada : Comando()
    }

    /**
     * A blank value counts as off, so "  " gives false.
     */
    fun estavaLigado(savedSubdomain: String?): Boolean = !savedSubdomain.isNullOrBlank()

    // Religa só no boot/troca-de-pacote, e só se o último estado gravado era "ligado".
    fun religarNoBroadcast(acao: String?, savedSubdomain: String?): String? =
        if ((acao == ACAO_BOOT || acao == ACAO_PACOTE_TROCADO) && estavaLigado(savedSubdomain))
            /**
             * estavaLigado has already ruled out null. The value is trimmed, so " loja " becomes
             * "loja".
             */
            savedSubdomain!!.trim()
        else null

    // Em onStartCommand:
    //  • Recriado SEM Intent → religa pelo saved_subdomain; se não houver loja salva, Nada.
    //  • LIGAR com subdomain → Ligar; sem subdomain → Nada (saída limpa, NÃO religa pelo
    //    saved_subdomain).
    //  • DESLIGAR → Desligar.
    //  • Qualquer outra action → Nada.
    fun comandoNoStart(
        intentNulo: Boolean,
        acao: String?,
        extraSubdominio: String?,
        savedSubdomain: String?,
        acaoLigar: String,
        acaoDesligar: String,
    ): Comando = when {
        // This is checked first: with no intent, the action and extra are ignored.
        intentNulo ->
            if (estavaLigado(savedSubdomain)) Comando.Ligar(savedSubdomain!!.trim()) else Comando.Nada
        acao == acaoLigar ->
            // START explícito: sabemos que era pra ligar. Sem loja → saída limpa (Nada),
            // nunca religar pelo saved.
            if (extraSubdominio.isNullOrBlank()) Comando.Nada else Comando.Ligar(extraSubdominio)
        acao == acaoDesligar -> Comando.Desligar
        else -> Comando.Nada
    }
}
