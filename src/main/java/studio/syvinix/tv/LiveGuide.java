/*
 * Turns M3U playlist text into channel records and filters them. parseM3u pairs each #EXTINF line
 * with the next non-comment line, which it takes as the address. recommend then keeps http and
 * https entries with unique names, and callers run it on parseM3u's output.
 */
package studio.syvinix.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 直播频道表：解析 M3U，挑出可播放的频道。
 */
final class LiveGuide {

    private LiveGuide() {}

    /**
     * Immutable record; url is the address line copied from the playlist after trimming.
     */
    static final class Channel {
        final String name, group, url;
        Channel(String name, String group, String url) { this.name = name; this.group = group; this.url = url; }
    }

    /** #EXTINF 行给出频道名（最后一个逗号之后）和 group-title，下一条非注释行是地址。 */
    static List<Channel> parseM3u(String text) {
        List<Channel> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // A non-null name marks an #EXTINF that is still waiting for its address line.
        String name = null, group = "";
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                // With no comma, lastIndexOf gives -1 and the whole trimmed line becomes the name.
                name = line.substring(line.lastIndexOf(',') + 1).trim();
                int g = line.indexOf("group-title=\"");
                // 13 is the length of the group-title=" prefix. A missing closing quote makes
                // indexOf return -1, and Math.max clamps the end to the start, giving an empty
                // group instead of an exception. Example: group-title="News",Alpha yields group
                // News and name Alpha.
                group = g < 0 ? "" : line.substring(g + 13, Math.max(g + 13, line.indexOf('"', g + 13)));
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                out.add(new Channel(name, group, line));
                name = null;
            }
        }
        return out;
    }

    /** 只留 http/https 地址，同名频道只留第一个，保持原顺序。 */
    static List<Channel> recommend(List<Channel> all) {
        List<Channel> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Channel c : all) {
            // The scheme test runs first, so a non-web entry never claims its name; seen.add
            // returns false for a repeated name, which keeps only the first web entry for each
            // name.
            if ((c.url.startsWith("http://") || c.url.startsWith("https://")) && seen.add(c.name)) out.add(c);
        }
        return out;
    }
}
