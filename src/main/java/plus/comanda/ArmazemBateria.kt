package plus.comanda

/**
 * Porta de armazenamento do estado de bateria: lê um booleano por chave e
 * grava um conjunto de valores, apagando as chaves indicadas.
 */
interface ArmazemBateria {
    /**
     * The interface does not fix the value returned for a missing key.
     */
    fun lerBool(chave: String): Boolean
    /**
     * Writing and deleting go through one call, so an implementation can apply them together.
     */
    fun gravar(valores: Map<String, Boolean>, apagar: List<String>)
}
