package plus.comanda

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Entrega um link EXTERNO ao app correto (ou ao navegador), em vez de abri-lo
 * dentro da WebView.
 *
 * `isExternal` diz quais URLs NÃO devem ser carregadas na WebView; `open`
 * entrega:
 *   - `intent:` → abre o Intent parseado da URI;
 *   - demais → ACTION_VIEW;
 *   - sem app/handler → tenta o navegador e, se não der, avisa o usuário.
 */
object ExternalLinks {

    private const val TAG = "ComandaPlus"

    /** Esquemas que SEMPRE saem do WebView para um app externo. */
    private val EXTERNAL_SCHEMES = setOf("whatsapp", "intent", "tel", "mailto", "geo")

    /** Hosts HTTP(S) que são atalhos para apps externos. */
    private val EXTERNAL_HOSTS = setOf("wa.me", "api.whatsapp.com", "maps.app.goo.gl")

    /**
     * Matches maps.google.com, maps.google.co.uk and any other letters-and-dots suffix.
     */
    private val MAPS_GOOGLE_HOST = Regex("^maps\\.google\\.[a-z.]+$")
    private val GOOGLE_HOST = Regex("^(www\\.)?google\\.[a-z.]+$")

    /** A WebView NÃO deve carregar esta URL — delegue a [open]. */
    fun isExternal(uri: Uri?): Boolean {
        uri ?: return false
        // Scheme and host are lowercased before matching because URI schemes and hosts are
        // case-insensitive.
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme in EXTERNAL_SCHEMES) return true
        // Any other scheme not listed above stays in the WebView.
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        if (host in EXTERNAL_HOSTS) return true
        // maps.google.com / google.com/maps → app nativo de mapas.
        if (host.matches(MAPS_GOOGLE_HOST)) return true
        // google.* counts only when the path is exactly /maps or under /maps/. A path like /mapsx
        // stays in the WebView.
        if (host.matches(GOOGLE_HOST) && (uri.path ?: "").let { it == "/maps" || it.startsWith("/maps/") }) return true
        return false
    }

    /** Entrega o link a um app externo (nunca pela WebView). */
    fun open(context: Context, uri: Uri) {
        val scheme = uri.scheme?.lowercase()
        try {
            // An intent: URI is parsed into its own Intent instead of being sent as ACTION_VIEW.
            if (scheme == "intent") {
                openIntentUri(context, uri.toString())
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Ninguém sabe abrir este esquema (ex.: sem o WhatsApp).
            Log.w(TAG, "Nenhum app para $scheme, tentando o navegador")
            val fallback = browserFallback(uri)
            if (fallback == null || !openInBrowser(context, fallback)) notifyNoApp(context)
        } catch (e: Exception) {
            // Other failures get no browser attempt, only the notice.
            Log.e(TAG, "Falha ao abrir link externo ($scheme): ${e.message}")
            notifyNoApp(context)
        }
    }

    /**
     * Trata `intent:URL#Intent;…;end`: parseia a URI e entrega o Intent ao
     * sistema, sem componente nem seletor explícitos.
     */
    private fun openIntentUri(context: Context, url: String) {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: Exception) {
            Log.w(TAG, "intent: invalido: ${e.message}")
            notifyNoApp(context)
            return
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null      // deixa o sistema resolver o app
        intent.selector = null
        // Assigning flags replaces any flags parsed from the URI, keeping only NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Plano B do proprio intent (browser_fallback_url), se vier na URI.
            val fbUri = intent.getStringExtra("browser_fallback_url")?.let { Uri.parse(it) }
            // Only an http or https fallback is opened. Any other scheme in browser_fallback_url
            // ends in the notice.
            if (fbUri == null || (fbUri.scheme?.lowercase() !in setOf("http", "https")) || !openInBrowser(context, fbUri)) {
                notifyNoApp(context)
            }
        }
    }

    /**
     * Plano B para esquemas de app: se nada trata `whatsapp://`/`geo:`, entrega
     * ao navegador na URL web equivalente.
     */
    private fun browserFallback(uri: Uri): Uri? = when (uri.scheme?.lowercase()) {
        "whatsapp" -> {
            val q = uri.encodedQuery
            Uri.parse("https://api.whatsapp.com/send" + if (!q.isNullOrEmpty()) "?$q" else "")
        }
        "geo" -> {
            // geo:0,0?q=<texto> → google.com/maps/search/
            val pathQuery = uri.encodedSchemeSpecificPart ?: return null
            // '+' becomes a space before decoding, e.g. geo:0,0?q=Rua+A searches "Rua A".
            var q = Regex("(?:^|[?&])q=([^&]*)").find(pathQuery)?.groupValues?.get(1)
                ?.let { Uri.decode(it.replace('+', ' ')) }
            // Without q, the part before '?' is the query, e.g. geo:-23.5,-46.6 searches
            // "-23.5,-46.6".
            if (q.isNullOrBlank()) q = Uri.decode(pathQuery.substringBefore('?'))
            if (q.isNullOrBlank()) null
            else Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(q))
        }
        "http", "https" -> uri
        else -> null
    }

    private fun openInBrowser(context: Context, uri: Uri): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Sem navegador para abrir o link: ${e.message}")
            false
        }
    }

    private fun notifyNoApp(context: Context) {
        try {
            Toast.makeText(context, "Nenhum aplicativo para abrir este link", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) { /* contexto que não roda Toast */ }
    }
}
