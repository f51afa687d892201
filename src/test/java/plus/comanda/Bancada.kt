package plus.comanda

import java.io.File

/**
 * Sobe os stand-ins de stubs/ (servidor da loja e impressora de rede) uma vez por JVM e lê o
 * que eles imprimem. O estado fica em propriedades do sistema e em arquivos, que valem para
 * todas as sandboxes do Robolectric.
 */
object Bancada {
    val servidor = File("target/stubs-servidor.log")
    val impressora = File("target/stubs-impressora.log")

    fun iniciar() {
        synchronized(System.getProperties()) {
            if (System.getProperty("bancada.iniciada") != null) return
            subir("servidor_loja.py", servidor)
            subir("impressora.py", impressora)
            System.setProperty("bancada.iniciada", "sim")
        }
        esperar(servidor, "ouvindo")
        esperar(impressora, "ouvindo")
    }

    private fun subir(script: String, saida: File) {
        saida.parentFile.mkdirs()
        val processo = ProcessBuilder("python3", "-u", "stubs/$script")
            .redirectErrorStream(true).redirectOutput(saida).start()
        Runtime.getRuntime().addShutdownHook(Thread { processo.destroy() })
    }

    /** Espera uma linha do log com o trecho e a devolve, com o que veio depois dela. */
    fun esperar(log: File, trecho: String, ms: Long = 20_000): String {
        val fim = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fim) {
            val texto = if (log.exists()) log.readText() else ""
            val i = texto.indexOf(trecho)
            if (i >= 0) return texto.substring(i)
            Thread.sleep(100)
        }
        throw AssertionError("'$trecho' não apareceu em ${log.name}:\n${if (log.exists()) log.readText() else ""}")
    }
}
