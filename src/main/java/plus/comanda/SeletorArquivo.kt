package plus.comanda

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * Abre o seletor de arquivo quando o site pede um upload: documento do app de arquivos,
 * foto da galeria e camera quando o site pede para "capturar" a foto.
 *
 * A camera so abre direto quando o site marca o campo com capture; nos outros casos ela
 * entra como opcao extra no seletor, se o site aceita imagem.
 */
class SeletorArquivo(private val activity: AppCompatActivity) {

    private var callbackPendente: ValueCallback<Array<Uri>>? = null

    /** Arquivo e uri da foto que o app de camera deve gravar. */
    private var fotoPendente: File? = null
    private var uriFotoPendente: Uri? = null
    private var multiploPendente = false

    /**
     * registerForActivityResult throws if the activity is already STARTED, so this class has to be
     * built while the activity is being created.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            receberResultado(it)
        }

    /** Devolve false so quando nao ha callback; nos outros casos o callback sempre recebe uma resposta. */
    fun abrir(callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean {
        if (callback == null) return false

        // An earlier request still waiting is answered with null first, so the WebView is never
        // left without an answer and its photo file is removed.
        cancelarPendente()
        callbackPendente = callback
        multiploPendente = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        val aceite = tiposAceitos(params?.acceptTypes)
        val camera = if (aceite.aceitaImagem) intentCamera() else null
        // If capture is requested but no camera is usable, the normal chooser opens instead.
        val captureLiberado = camera != null && params?.isCaptureEnabled == true

        val escolha = if (captureLiberado) {
            camera
        } else {
            Intent.createChooser(
                intentGaleria(aceite.mimes, multiploPendente),
                params?.title?.takeUnless { it.isNullOrBlank() }
                    ?: if (aceite.aceitaImagem && aceite.mimes.isNotEmpty()) "Escolher foto" else "Escolher arquivo",
            ).also { chooser ->
                camera?.let { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it as Parcelable)) }
            }
        }

        try {
            // escolha is never null here: captureLiberado implies camera is not null.
            launcher.launch(escolha!!)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Seletor de arquivo: nenhum app para abrir (${e.message})")
            // Launch failures still answer the callback, which is why true is returned.
            devolverAoPendente(null)
        } catch (e: Exception) {
            Log.e(TAG, "Seletor de arquivo: falha ao abrir (${e.message})")
            devolverAoPendente(null)
        }
        return true
    }

    fun cancelarPendente() = devolverAoPendente(null)

    private fun devolverAoPendente(uris: Array<Uri>?) {
        val callback = callbackPendente ?: return
        callbackPendente = null
        // The photo file is kept only when its uri is among the returned uris. It is deleted on
        // cancel, on failure, or when another file was picked. Permissions are revoked in every
        // case.
        val fotoFoiEscolhida = uris != null && uriFotoPendente?.let { it in uris } == true
        limparFoto(apagar = !fotoFoiEscolhida)
        try {
            callback.onReceiveValue(uris)
        } catch (e: Exception) {
            Log.w(TAG, "Seletor de arquivo: callback ja usado (${e.message})")
        }
    }

    private fun receberResultado(resultado: ActivityResult) {
        // A result that arrives after cancellation has no one to receive it, so the photo made for
        // it is discarded.
        if (callbackPendente == null) {
            limparFoto(apagar = true)
            return
        }
        if (resultado.resultCode != Activity.RESULT_OK) {
            devolverAoPendente(null)
            return
        }

        val data = resultado.data
        val uris = mutableListOf<Uri>()
        data?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add)
        }
        // data.data is used only when clipData gave nothing, so the same item is not added twice.
        if (uris.isEmpty()) data?.data?.let(uris::add)
        // So usa a foto se o ACTION_IMAGE_CAPTURE veio vazio (RESULT_OK sem data): algumas
        // camaras devolvem a imagem no arquivo que foi passado em EXTRA_OUTPUT.
        if (uris.isEmpty() && fotoPendente?.let { it.length() > 0 } == true) uriFotoPendente?.let(uris::add)

        devolverAoPendente(
            uris.takeIf { it.isNotEmpty() }?.let {
                // In single mode only the first uri is sent, even if the app returned several. In
                // multiple mode repeated items from clipData are dropped.
                if (multiploPendente) it.distinct().toTypedArray() else arrayOf(it[0])
            },
        )
    }

    private fun intentGaleria(mimes: List<String>, multiplo: Boolean): Intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            when {
                mimes.size == 1 -> type = mimes[0]
                else -> {
                    type = "*/*"
                    if (mimes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                }
            }
            if (multiplo) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

    private fun intentCamera(): Intent? {
        val pm = activity.packageManager
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return null
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (apps.isEmpty()) return null
        return try {
            val pasta = File(activity.cacheDir, PASTA_FOTOS).apply { mkdirs() }
            // Photos older than one day, left by requests that never finished, are removed before
            // a new one is created.
            limparFotosAntigas(pasta)
            val arquivo = File.createTempFile("foto_", ".jpg", pasta)
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fotos", arquivo)
            // Which camera app will answer is not known in advance, so write access goes to every
            // app that resolves ACTION_IMAGE_CAPTURE. limparFoto revokes it.
            apps.forEach { activity.grantUriPermission(it.activityInfo.packageName, uri, FLAGS_FOTO) }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // O clipData leva a permissao da uri junto com a intent para o app de camera.
            intent.clipData = ClipData.newRawUri("", uri)
            intent.addFlags(FLAGS_FOTO)
            fotoPendente = arquivo
            uriFotoPendente = uri
            intent
        } catch (e: Exception) {
            Log.w(TAG, "Seletor de arquivo: camera indisponivel (${e.message})")
            limparFoto(apagar = true)
            null
        }
    }

    private fun limparFoto(apagar: Boolean) {
        uriFotoPendente?.let {
            try {
                activity.revokeUriPermission(it, FLAGS_FOTO)
            } catch (_: Exception) {
            }
        }
        if (apagar) fotoPendente?.delete()
        fotoPendente = null
        uriFotoPendente = null
    }

    private fun limparFotosAntigas(pasta: File) {
        val limite = System.currentTimeMillis() - UM_DIA_MS
        pasta.listFiles()?.forEach { if (it.lastModified() < limite) it.delete() }
    }

    /** Traduz o accept do site (mime ou extensao) em mimes que a galeria entende. */
    internal fun tiposAceitos(accept: Array<String>?): Aceite {
        val mapa = MimeTypeMap.getSingleton()
        val mimes = linkedSetOf<String>()
        var curinga = false
        var semFiltro = false
        val tipos = accept.orEmpty().flatMap { it.split(',') }
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        for (tipo in tipos) {
            when {
                tipo == "*/*" || tipo == "*" -> curinga = true
                tipo.contains('/') -> mimes.add(tipo)
                else -> {
                    // Extensao so vira filtro se o mime dela for de um dos prefixos filtraveis
                    val mime = tipo.takeIf { it.startsWith('.') }
                        ?.let { mapa.getMimeTypeFromExtension(it.substringAfterLast('.')) }
                        ?.takeIf { m -> PREFIXOS_FILTRAVEIS.any(m::startsWith) }
                    if (mime != null) {
                        mimes.add(mime)
                    } else {
                        semFiltro = true
                    }
                }
            }
        }
        return Aceite(
            mimes = if (curinga || semFiltro) emptyList() else mimes.toList(),
            aceitaImagem = curinga || tipos.isEmpty() || mimes.any { it.startsWith("image/") },
        )
    }

    /** [aceitaImagem] e true quando o site aceita qualquer tipo (curinga ou accept vazio) ou algum mime de imagem. */
    data class Aceite(val mimes: List<String>, val aceitaImagem: Boolean)

    companion object {
        private const val TAG = "ComandaPlus"
        private const val PASTA_FOTOS = "fotos"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val UM_DIA_MS = 24L * 60 * 60 * 1000
        private const val FLAGS_FOTO = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        private val PREFIXOS_FILTRAVEIS = listOf("image/", "application/pdf")
    }
}
