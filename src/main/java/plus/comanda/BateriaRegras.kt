package plus.comanda

/**
 * Aviso de bateria: decisões puras (JVM) mais os TEXTOS que o diálogo mostra.
 */
object BateriaRegras {

    /** Chaves de preferência antigas do aviso. */
    val CHAVES_ANTIGAS = listOf("bateria_aviso_calado_ate", "bateria_aviso_ja_fez")

    const val QUADRO_MS = 3_000L

    /** Tempo mínimo em segundo plano para um retorno contar como abertura nova. */
    const val FUNDO_ABERTURA_MS = 60 * 60 * 1000L

    /** "Sem tempo em segundo plano" registrado. */
    const val SEM_FUNDO = -1L

    /** Chave de preferência do último estado de isenção. */
    const val PREF_ULTIMO_ISENTO = "bateria_ultimo_isento"

    const val SAIDA_LACO_SAMSUNG = true

    const val TITULO = "Impressão em segundo plano"
    const val CORPO =
        "A otimização de bateria do Android faz o Comanda+ \"dormir\" quando o celular " +
            "bloqueia, e aí os pedidos não imprimem. Tire o Comanda+ da otimização de bateria."
    const val BOTAO_PERMITIR = "Permitir sempre em segundo plano"
    const val BOTAO_DETALHES = "Abrir Bateria do app"
    const val BOTAO_AGORA_NAO = "Agora não"
    const val BOTAO_JA_FIZ = "Já fiz"
    const val AINDA_NAO_LIBERADO =
        "Ainda não ficou liberado. Faça os passos acima e toque em \"Já fiz\" de novo."
    const val SAMSUNG_INTRO = "No Samsung, confira também:"
    const val SAMSUNG_LINHA_BATERIA = "Bateria › Sem restrições"
    const val SAMSUNG_LINHA_NUNCA_SUSPENDEM = "Apps nunca suspensos automáticos"
    const val SAMSUNG_NUNCA_SUSPENSOS = "Apps nunca suspensos automáticos"
    const val SAMSUNG_DICA_DETALHES = "depois toque em Bateria e escolha Sem restrições"
    const val LEGENDA_APP = "No app"
    const val LEGENDA_APARELHO = "No aparelho"

    /**
     * Null gives false. Surrounding spaces and case are ignored, so " SAMSUNG " counts.
     */
    fun ehSamsung(fabricante: String?): Boolean =
        fabricante?.trim()?.equals("samsung", ignoreCase = true) == true

    /** Estado do aviso guardado entre as checagens. */
    data class Estado(
        /** Se o app estava isento na última checagem. */
        val ultimoIsento: Boolean = false,
        /** "Agora não" dentro da execução atual do app. */
        val agoraNaoNestaExecucao: Boolean = false,
        /** "Já fiz" já tocado uma vez em Samsung sem a isenção ter se confirmado. */
        val jaFizSamsungNaoIsento: Boolean = false
    )

    /** Resultado de [avaliar]. */
    data class Avaliacao(val mostrar: Boolean, val novoEstado: Estado)

    /**
     * Decide se o aviso deve aparecer, dado se o Comanda+ está isento e se há lojas.
     */
    fun avaliar(isento: Boolean, estado: Estado, temLoja: Boolean): Avaliacao {
        /**
         * Exempt never shows the notice. The other flags are kept as they are, and the next loss
         * of exemption resets them.
         */
        if (isento) return Avaliacao(false, estado.copy(ultimoIsento = true))
        // Se acabou de perder a isenção, recomeça do zero (o "Agora não" anterior não vale mais).
        val base = if (estado.ultimoIsento) Estado(false, false, false) else estado
        /**
         * Shows only when there is a shop and no "Agora não" this run. Example: ultimoIsento
         * false, agoraNaoNestaExecucao true, temLoja true gives false. If the exemption was just
         * lost, the flags were reset, so it shows whenever there is a shop.
         */
        val mostrar = temLoja && (estado.ultimoIsento || !base.agoraNaoNestaExecucao)
        return Avaliacao(mostrar, base.copy(ultimoIsento = false))
    }

    /**
     * Records the exemption without ever showing the notice, because temLoja = false forces
     * mostrar to false. A just-lost exemption still resets the flags, as in avaliar.
     */
    fun observar(isento: Boolean, estado: Estado): Estado =
        if (isento) estado.copy(ultimoIsento = true)
        else avaliar(isento = false, estado = estado, temLoja = false).novoEstado

    /**
     * Only silences the notice for this run. A later loss of exemption clears it in avaliar.
     */
    fun aoAgoraNao(estado: Estado): Estado = estado.copy(agoraNaoNestaExecucao = true)

    /** Resposta do "Já fiz". */
    data class RespostaJaFiz(
        val fechar: Boolean,
        val mostrarAindaNao: Boolean,
        val novoEstado: Estado,
        val mostrarCaminho: Boolean = false,
        val aceitoSemIsencao: Boolean = false
    )

    /**
     * Em Samsung, o primeiro "Já fiz" sem isenção mostra o caminho; o segundo fecha o aviso.
     */
    fun saidaDoLacoSamsung(samsung: Boolean, estado: Estado): RespostaJaFiz? = when {
        // Outside Samsung there is no loop exit. aoJaFiz then falls back to the plain "Ainda não"
        // answer with the state unchanged.
        !samsung -> null
        // Second "Já fiz" in Samsung without exemption. It closes and sets agoraNaoNestaExecucao,
        // so avaliar stays quiet for the rest of this run unless the exemption is gained and lost
        // again.
        estado.jaFizSamsungNaoIsento -> RespostaJaFiz(
            fechar = true,
            mostrarAindaNao = false,
            novoEstado = estado.copy(agoraNaoNestaExecucao = true, jaFizSamsungNaoIsento = false),
            aceitoSemIsencao = true
        )
        else -> RespostaJaFiz(
            fechar = false,
            mostrarAindaNao = true,
            novoEstado = estado.copy(jaFizSamsungNaoIsento = true),
            mostrarCaminho = true
        )
    }

    fun aoJaFiz(isento: Boolean, estado: Estado, samsung: Boolean = false): RespostaJaFiz {
        // A confirmed exemption closes the notice on any maker. jaFizSamsungNaoIsento is left
        // untouched here.
        if (isento) {
            return RespostaJaFiz(
                fechar = true,
                mostrarAindaNao = false,
                novoEstado = estado.copy(ultimoIsento = true),
                aceitoSemIsencao = false
            )
        }

        // Runs only after the exemption check, so the Samsung loop applies only while the app is
        // still not exempt.
        val samsungParaLaco = saidaDoLacoSamsung(samsung, estado)
        if (samsungParaLaco != null) return samsungParaLaco
        return RespostaJaFiz(
            fechar = false,
            mostrarAindaNao = true,
            novoEstado = estado
        )
    }

    // ===================================================================
    //  TEXTOS — o que o aviso diz e para onde leva.
    // ===================================================================

    /** Telas de configuração do Android que o aviso abre. */
    enum class Tela { LISTA_OTIMIZACAO, DETALHES_APP }

    /**
     * Um quadro da galeria do PASSO A PASSO: a tela a mostrar, o que lá se lê, a linha
     * tocada para avançar, e a frase curta que acompanha o quadro.
     */
    data class Quadro(
        /** Nome da tela. */
        val tela: String,
        /** Linhas lidas, na ordem da tela. */
        val linhas: List<String>,
        /** Índice da linha a tocar. */
        val tocar: Int,
        /** Frase do quadro. */
        val legenda: String
    )

    /**
     * Each entry in acoes pairs a button label with the screen it opens. The nullable fields are
     * null whenever the text does not apply to this maker.
     */
    data class Textos(
        val titulo: String,
        val corpo: String,
        val linhasSamsung: List<String>,
        val acoes: List<Pair<String, Tela>>,
        val dicaDetalhes: String?,
        val agoraNao: String,
        val jaFiz: String,
        val aindaNao: String,
        val caminhoSamsung: String?
    )

    /**
     * Standard Android settings action for the battery optimisation list of all apps. No package
     * is passed.
     */
    const val ACAO_LISTA_OTIMIZACAO = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
    /**
     * This settings screen expects the app package as its data, which is why precisaPacote is true
     * only for DETALHES_APP.
     */
    const val ACAO_DETALHES_APP = "android.settings.APPLICATION_DETAILS_SETTINGS"

    const val CAMINHO_SAMSUNG =
        "No Samsung, o caminho é: Abrir Bateria do app › Bateria › Sem restrições. " +
            "Se já escolheu Sem restrições, toque em \"Já fiz\" de novo."

    /**
     * Outside Samsung, linhasSamsung is empty, there is a single action, and both dicaDetalhes and
     * caminhoSamsung are null.
     */
    fun textos(samsung: Boolean): Textos = Textos(
        titulo = TITULO,
        corpo = CORPO,
        linhasSamsung = if (samsung) listOf(
            SAMSUNG_LINHA_BATERIA,
            SAMSUNG_LINHA_NUNCA_SUSPENDEM
        ) else emptyList(),
        acoes =
            if (samsung) listOf(
                BOTAO_PERMITIR to Tela.LISTA_OTIMIZACAO,
                BOTAO_DETALHES to Tela.DETALHES_APP
            )
            else listOf(BOTAO_PERMITIR to Tela.LISTA_OTIMIZACAO),
        dicaDetalhes = if (samsung) SAMSUNG_DICA_DETALHES else null,
        agoraNao = BOTAO_AGORA_NAO,
        jaFiz = BOTAO_JA_FIZ,
        aindaNao = AINDA_NAO_LIBERADO,
        caminhoSamsung = if (samsung) CAMINHO_SAMSUNG else null
    )

    /** Os quadros da galeria do passo a passo, em ordem. */
    fun quadros(samsung: Boolean): List<Quadro> = if (samsung) listOf(
        Quadro(
            tela = "Comanda+",
            linhas = listOf("Notificações", "Permissões", "Bateria", "Armazenamento"),
            tocar = 2,
            legenda = "1. No app: Configurações › Aplicativos › Comanda+ › toque em Bateria"
        ),
        Quadro(
            tela = "Bateria",
            linhas = listOf("Sem restrições", "Otimizada", "Restrita"),
            tocar = 0,
            legenda = "2. No app: escolha Sem restrições"
        ),
        Quadro(
            tela = "Bateria",
            linhas = listOf(
                "Uso da bateria",
                "Limites de uso em segundo plano",
                "Economia de energia"
            ),
            tocar = 1,
            legenda = "3. No aparelho: Configurações › Assistência do aparelho › Bateria › " +
                "Limites de uso em segundo plano"
        ),
        Quadro(
            tela = "Limites de uso em segundo plano",
            linhas = listOf(
                "Aplicativos suspensos",
                "Aplicativos em suspensão profunda",
                "Apps nunca suspensos automáticos"
            ),
            tocar = 2,
            legenda = "4. No aparelho: toque em Apps nunca suspensos automáticos"
        ),
        Quadro(
            tela = "Apps nunca suspensos automáticos",
            linhas = listOf("+", "Comanda+"),
            tocar = 0,
            legenda = "5. No aparelho: toque em + e escolha Comanda+"
        )
    ) else listOf(
        Quadro(
            tela = "Bateria dos apps",
            linhas = listOf("Todos os apps ▾", "Calendário", "Comanda+", "Contatos"),
            tocar = 2,
            legenda = "1. Em \"Permitir sempre em segundo plano\", toque em Comanda+"
        ),
        Quadro(
            tela = "Comanda+",
            linhas = listOf("Sem restrições", "Otimizada", "Restrita"),
            tocar = 0,
            legenda = "2. Escolha Sem restrições (ou Não otimizar)"
        )
    )

    /** Telas a tentar abrir, em ordem, para a tela pedida. */
    fun tentativas(pedida: Tela): List<Tela> = when (pedida) {
        // If the optimisation list cannot be opened, the app details screen is the fallback. The
        // details screen has no fallback.
        Tela.LISTA_OTIMIZACAO ->
            listOf(Tela.LISTA_OTIMIZACAO, Tela.DETALHES_APP)
        Tela.DETALHES_APP ->
            listOf(Tela.DETALHES_APP)
    }

    /** Ação da Intent que abre a tela. */
    fun acaoDe(tela: Tela): String = when (tela) {
        // Each screen maps to exactly one Intent action, and the when covers every Tela value.
        Tela.LISTA_OTIMIZACAO -> ACAO_LISTA_OTIMIZACAO
        Tela.DETALHES_APP -> ACAO_DETALHES_APP
    }

    /** Se a Intent da tela precisa do pacote do app. */
    fun precisaPacote(tela: Tela): Boolean = tela == Tela.DETALHES_APP

    /** Se o tempo em segundo plano desde [fundoDesde] basta para contar como abertura nova. */
    fun voltaContaComoAbertura(fundoDesde: Long, agora: Long, limiteMs: Long = FUNDO_ABERTURA_MS): Boolean =
        fundoDesde != SEM_FUNDO && (agora - fundoDesde) >= limiteMs

    /** O aviso aberto fecha sozinho quando o app fica isento. */
    fun deveFecharAberto(avisoAberto: Boolean, isento: Boolean): Boolean =
        avisoAberto && isento
}
