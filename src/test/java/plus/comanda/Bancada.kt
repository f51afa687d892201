package plus.comanda

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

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

    /** Chama um endpoint da loja que o painel usaria (novo_job.php, filas.php). */
    fun postar(loja: String, endpoint: String, corpo: String): JSONObject {
        val conexao = URL("https://$loja.printagent.example/api/print/$endpoint").openConnection() as HttpURLConnection
        conexao.requestMethod = "POST"
        conexao.doOutput = true
        conexao.outputStream.use { it.write(corpo.toByteArray()) }
        return JSONObject(conexao.inputStream.bufferedReader().readText())
    }

    /** Espera o trecho no log, a partir de [desde], e devolve o log dali em diante. */
    fun esperar(log: File, trecho: String, desde: Int = 0): String {
        val fim = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < fim) {
            val texto = if (log.exists()) log.readText() else ""
            val i = texto.indexOf(trecho, desde)
            if (i >= 0) return texto.substring(i)
            Thread.sleep(100)
        }
        throw AssertionError("'$trecho' não apareceu em ${log.name}:\n${if (log.exists()) log.readText() else ""}")
    }
}
