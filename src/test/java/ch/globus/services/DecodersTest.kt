/*
 * Checks two decoders that turn URLs into decisions. RequestDecoder maps a URL to an ExternalApp
 * kind, with some kinds carrying values taken from its query. PageTypeDecoder recognises PDF links
 * and Twint payment pages. Each case builds its URL with android.net.Uri, which is why the test
 * runs under Robolectric.
 */
package ch.globus.services

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecodersTest {
    private fun decode(url: String) = RequestDecoder.decode(Uri.parse(url))

    @Test
    fun decodesEachExternalAppKind() {
        assertEquals(ExternalApp.TwintIntent, decode("intent://payment#Intent;action=ch.twint.action.TWINT_PAYMENT;scheme=twint;end"))
        // Facebook is checked only by its type, so whatever values it carries are not asserted.
        assertTrue(decode("https://www.facebook.com/sharer.php?u=https://shop.example/p") is ExternalApp.Facebook)
        assertEquals(
            ExternalApp.Pinterest("https://shop.example/p", "https://shop.example/i.jpg"),
            decode("https://pinterest.com/pin/create/button/?url=https://shop.example/p&media=https://shop.example/i.jpg")
        )
        // Percent escapes stay encoded in the text and body that are taken from the query.
        assertEquals(ExternalApp.WhatsApp("Schau%20mal"), decode("whatsapp://send?text=Schau%20mal"))
        assertEquals(ExternalApp.EMail("Hallo%20du"), decode("mailto:?body=Hallo%20du"))
        assertEquals(ExternalApp.AppStoreOpenIntent, decode("market://details?id=ch.globus"))
        assertEquals(ExternalApp.GoogleMaps, decode("https://maps.google.com/maps?q=Zurich"))
        // An https URL that matches no known app falls through to ExternalContent.
        assertEquals(ExternalApp.ExternalContent, decode("https://blog.example/post"))
    }

    @Test
    fun recognisesPdfAndTwintPages() {
        assertEquals("rechnung.pdf", PageTypeDecoder.pdfFileName("https://www.globus.ch/docs/rechnung.pdf"))
        assertNull(PageTypeDecoder.pdfFileName("https://www.globus.ch/de/damen"))
        // Only the datatrans payment hosts, including the sandbox host, count as Twint pages. The
        // same path and query on the shop host does not.
        assertTrue(PageTypeDecoder.isTwintPage("https://pay.datatrans.com/upp/twint?action=waiting&id=1"))
        assertTrue(PageTypeDecoder.isTwintPage("https://pay.sandbox.datatrans.com/upp/twint?action=waiting"))
        assertFalse(PageTypeDecoder.isTwintPage("https://www.globus.ch/upp/twint?action=waiting"))
    }
}
