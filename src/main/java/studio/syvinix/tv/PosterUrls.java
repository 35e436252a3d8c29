/*
 * Turns raw poster strings into absolute http(s) URLs, or "" when that is not possible, and checks
 * downloaded bytes for an image signature. resolve first tries normalize, then joins a relative
 * path to the response base and normalizes the result again. The private start method skips an
 * optional UTF-8 BOM and leading whitespace and returns where a known signature begins. isImage
 * and payload both rely on start.
 */
package studio.syvinix.tv;

import java.net.URL;
import java.util.Locale;

/** Pure poster URL helpers. */
public final class PosterUrls {
    private PosterUrls() {}

    /** Accept only HTTP(S) URLs; protocol-relative ones become https. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String url = raw.trim();
        // Null, blank, or the literal text "null" in any case all yield "".
        if (url.isEmpty() || "null".equalsIgnoreCase(url)) return "";
        if (url.startsWith("//")) url = "https:" + url;
        return url.startsWith("http://") || url.startsWith("https://") ? url : "";
    }

    /**
     * Resolve one raw source poster. Relative poster paths are resolved
     * against the provider response base.
     */
    public static String resolve(String raw, String responseBase) {
        String absolute = normalize(raw);
        if (!absolute.isEmpty()) return absolute;
        if (raw == null) return "";
        String path = raw.trim();
        if (path.isEmpty() || "null".equalsIgnoreCase(path)) return "";
        if (responseBase == null || responseBase.isEmpty()) return "";
        try {
            return normalize(new URL(new URL(responseBase), path).toString());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Matches when the parsed host contains the fixed domain text, so subdomains also match. A
     * string that does not parse as a URL is checked as a whole instead.
     */
    public static boolean isYouku(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            String host = new URL(url).getHost().toLowerCase(Locale.ROOT);
            return host.contains("youkupic.com");
        } catch (Exception ignored) {
            return url.toLowerCase(Locale.ROOT).contains("youkupic.com");
        }
    }

    /** Checks for JPEG, PNG, GIF or WebP magic bytes. */
    public static boolean isImage(byte[] raw) {
        return start(raw) >= 0;
    }

    /** Strip a leading BOM and whitespace so a valid image starts at its magic bytes. */
    public static byte[] payload(byte[] raw) {
        int offset = start(raw);
        // When there is no signature (-1) or the image already starts at 0, the same array is
        // returned without copying.
        if (offset <= 0) return raw;
        byte[] image = new byte[raw.length - offset];
        System.arraycopy(raw, offset, image, 0, image.length);
        return image;
    }

    private static int start(byte[] raw) {
        if (raw == null) return -1;
        // An EF BB BF prefix is skipped as a UTF-8 BOM before whitespace is skipped.
        int offset = raw.length >= 3 && (raw[0] & 0xFF) == 0xEF
                && (raw[1] & 0xFF) == 0xBB && (raw[2] & 0xFF) == 0xBF ? 3 : 0;
        while (offset < raw.length) {
            byte b = raw[offset];
            if (b != ' ' && b != '\n' && b != '\r' && b != '\t') break;
            offset++;
        }
        // At least 12 bytes must remain after the offset because the WebP test reads up to
        // offset+11. Shorter data is rejected even when it starts like a JPEG.
        if (raw.length - offset < 12) return -1;
        if ((raw[offset] & 0xFF) == 0xFF && (raw[offset + 1] & 0xFF) == 0xD8) return offset;
        if (raw[offset] == (byte) 0x89 && raw[offset + 1] == 'P'
                && raw[offset + 2] == 'N' && raw[offset + 3] == 'G') return offset;
        if (raw[offset] == 'G' && raw[offset + 1] == 'I' && raw[offset + 2] == 'F') return offset;
        // Requires RIFF at bytes 0–3 and WEBP at bytes 8–11. The four size bytes in between are
        // not checked.
        if (raw[offset] == 'R' && raw[offset + 1] == 'I' && raw[offset + 2] == 'F'
                && raw[offset + 3] == 'F' && raw[offset + 8] == 'W'
                && raw[offset + 9] == 'E' && raw[offset + 10] == 'B'
                && raw[offset + 11] == 'P') return offset;
        return -1;
    }
}
