/*
 * Checks two rules the screen depends on: ExternalLinks.isExternal and
 * SeletorArquivo.tiposAceitos. Each is called directly with lists of inputs, without a WebView.
 */
package plus.comanda

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** As regras em que a tela se apoia: que links saem da WebView e o que o campo de arquivo aceita. */
@RunWith(RobolectricTestRunner::class)
class RegrasDaTelaTest {

    @Test
    fun linksExternos() {
        // These leave the app: non-web schemes such as intent, tel, mailto and geo, plus listed
        // web hosts and their map paths. Scheme and host letter case do not matter.
        val externos = listOf(
            "whatsapp://send?phone=55", "intent://scan/#Intent;scheme=zxing;end", "tel:+5511", "mailto:a@b.c",
            "geo:0,0?q=Rua+A", "https://wa.me/55", "HTTPS://API.WHATSAPP.COM/send", "https://maps.app.goo.gl/x",
            "https://maps.google.com.br/?q=x", "https://www.google.com/maps", "https://google.com.br/maps/place/x"
        )
        // These stay in the app: the app's own domains, a path that only starts with "maps", a
        // search that mentions maps, a listed host under ftp, about: and javascript:.
        val internos = listOf(
            "https://comanda.plus/start.php", "https://loja.comanda.plus/painel.php", "https://www.google.com/mapsx",
            "https://www.google.com/search?q=maps", "ftp://wa.me/x", "about:blank", "javascript:void(0)"
        )
        externos.forEach { assertTrue(it, ExternalLinks.isExternal(Uri.parse(it))) }
        internos.forEach { assertFalse(it, ExternalLinks.isExternal(Uri.parse(it))) }
        assertFalse(ExternalLinks.isExternal(null))
    }

    @Test
    fun tiposAceitosDoCampoDeArquivo() {
        // SeletorArquivo only needs an activity, so a plain AppCompatActivity is enough.
        val activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).create().get()
        val seletor = SeletorArquivo(activity)
        fun aceite(vararg accept: String) = seletor.tiposAceitos(arrayOf(*accept))

        // In Aceite, an empty list means no type filter; the flag is true when images are
        // accepted.
        assertEquals(SeletorArquivo.Aceite(emptyList(), true), seletor.tiposAceitos(null))
        assertEquals(SeletorArquivo.Aceite(emptyList(), true), aceite(""))
        // Entries are split on commas, trimmed and lowercased.
        assertEquals(SeletorArquivo.Aceite(listOf("image/png", "image/jpeg"), true), aceite(" IMAGE/PNG , image/jpeg"))
        assertEquals(SeletorArquivo.Aceite(listOf("application/pdf"), false), aceite("application/pdf"))
        // Curinga ou extensão sem filtro desligam o filtro; o curinga aceita imagem
        assertEquals(SeletorArquivo.Aceite(emptyList(), true), aceite("*/*", "application/pdf"))
        // An extension that cannot be filtered drops the whole list. The flag still shows whether
        // an image type was among the entries.
        assertEquals(SeletorArquivo.Aceite(emptyList(), false), aceite("application/pdf", ".docx"))
        assertEquals(SeletorArquivo.Aceite(emptyList(), true), aceite("image/png", ".txt"))
    }
}
