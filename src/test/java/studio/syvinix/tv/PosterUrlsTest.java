/*
 * Checks the PosterUrls helpers on plain inputs: URL normalizing, joining against a base, the
 * Youku host test, and image recognition from leading bytes.
 */
package studio.syvinix.tv;

import static org.junit.Assert.*;
import static studio.syvinix.tv.PosterUrls.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class PosterUrlsTest {
    /**
     * ISO-8859-1 maps each char below 256 to one byte, so the escapes give exact byte values.
     */
    private static byte[] bytes(String latin1) {
        return latin1.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void normalizeAcceptsOnlyHttpAndMakesProtocolRelativeHttps() {
        // Null, a trimmed "null" in any case, and non-http schemes all give ""; a leading //
        // becomes https.
        assertEquals("", normalize(null));
        assertEquals("", normalize(" NULL "));
        assertEquals("https://a.example/b.jpg", normalize("//a.example/b.jpg"));
        assertEquals("http://a.example/x", normalize(" http://a.example/x "));
        assertEquals("", normalize("ftp://a.example/x"));
    }

    @Test
    public void resolveJoinsRelativePathsAgainstTheResponseBase() {
        String base = "https://h.example/api.php/provide/vod";
        assertEquals("https://c.example/a.jpg", resolve(" https://c.example/a.jpg", base));
        assertEquals("https://h.example/p/a.jpg", resolve("/p/a.jpg", base));
        // A bare name replaces the base's last segment, so .../provide/vod becomes
        // .../provide/a.jpg.
        assertEquals("https://h.example/api.php/provide/a.jpg", resolve(" a.jpg ", base));
        assertEquals("", resolve("a.jpg", null));
        assertEquals("", resolve("null", base));
        assertEquals("", resolve("a.jpg", "ftp://h.example/list"));
        assertEquals("", resolve("a.jpg", "not a url"));
    }

    @Test
    public void isYoukuMatchesTheHostOrTheWholeTextWhenMalformed() {
        assertTrue(isYouku("https://r1.YOUKUPIC.com/a.jpg"));
        // Once the text parses as a URL only the host counts; without a scheme the whole text is
        // matched.
        assertFalse(isYouku("https://p.example/youkupic.com.jpg"));
        assertTrue(isYouku("r1.youkupic.com/a.jpg"));
        assertFalse(isYouku(null));
    }

    @Test
    public void imageMagicIsFoundAfterBomAndWhitespaceAndPayloadStripsThem() {
        byte[] jpeg = bytes("\u00ff\u00d80123456789");
        assertTrue(isImage(jpeg));
        assertSame(jpeg, payload(jpeg));
        byte[] png = bytes("\u00ef\u00bb\u00bf \r\n\t\u0089PNG12345678");
        assertTrue(isImage(png));
        assertArrayEquals(bytes("\u0089PNG12345678"), payload(png));
        assertTrue(isImage(bytes(" GIF89a123456")));
        assertTrue(isImage(bytes("RIFF1234WEBP")));
        assertFalse(isImage(bytes("RIFF1234WAVE")));
        // Twelve bytes after the skipped prefix are the minimum: the same start with one digit
        // fewer is rejected.
        assertFalse(isImage(bytes("\u00ff\u00d8012345678")));
        assertFalse(isImage(null));
        byte[] text = bytes("  <html></html>     ");
        // Bytes that are not an image come back as the same array, untouched.
        assertSame(text, payload(text));
    }
}
