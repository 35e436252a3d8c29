/*
 * Checks DiscoverScreens' pure helpers: appending a query, formatting the caption line shown under
 * a title, merging one PHOENIX channel from M3U text into a channel list, and filtering items by
 * kind.
 */
package studio.syvinix.tv;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static studio.syvinix.tv.DiscoverScreens.*;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import studio.syvinix.tv.LiveGuide.Channel;

public class DiscoverScreensTest {
    private static final String PHOENIX = "\u51e4\u51f0";

    /**
     * The type string fills the two slots after the id "1", with an empty base and zero time and
     * region.
     */
    private static CmsCatalog.Item item(String type, String area, String year, String remarks, double score, long hits) {
        return new CmsCatalog.Item("k", "Src", "", "1", type, type, area, year, remarks, "", "", score, hits, 0, 0);
    }

    private static String urls(List<Channel> channels) {
        return channels.stream().map(channel -> channel.url).collect(Collectors.joining("|"));
    }

    @Test
    public void queryAppendsWithQuestionMarkOrAmpersand() {
        assertEquals("https://s.example/api?ac=list", query("https://s.example/api", "ac=list"));
        assertEquals("https://s.example/api?x=1&ac=list", query("https://s.example/api?x=1", "ac=list"));
    }

    @Test
    public void captionJoinsScoreHitsAreaYearRemarksAndSourceName() {
        // 7.86 is shown rounded to 7.9 and the newline in the remarks becomes a space. In the
        // second case a score of 0.5 is shown as the no-score label, and the null area, the empty
        // year and the null remarks are left out.
        assertEquals("7.9 \u5206 \u00b7 \u70ed\u5ea6 12 \u00b7 US \u00b7 2024 \u00b7 a b \u00b7 Src",
            caption(item("t", "US", "2024", "a\nb", 7.86, 12)));
        assertEquals("\u65e0\u8bc4\u5206 \u00b7 Src", caption(item("t", null, "", null, 0.5, 0)));
    }

    @Test
    public void withPhoenixAppendsOnlyTheFirstRecommendedPhoenixChannelWhenMissing() {
        // The first PHOENIX entry is rtmp, so the http one at p/1 is the one appended; the later
        // PHOENIX entry and Other are not added.
        String m3u = "#EXTINF:-1,A " + PHOENIX + "\nrtmp://p/0\n#EXTINF:-1,B " + PHOENIX + "\nhttp://p/1\n"
            + "#EXTINF:-1,C " + PHOENIX + "\nhttp://p/2\n#EXTINF:-1,Other\nhttp://p/3";
        List<Channel> base = asList(new Channel("X", "", "http://x/0"));
        // A null M3U returns a new list with the same channels, and a null base is treated as
        // empty. A base already naming PHOENIX gets nothing added.
        List<Channel> copy = withPhoenix(base, null);
        assertEquals(urls(base), urls(copy));
        assertNotSame(base, copy);
        assertEquals("http://x/0|http://p/1", urls(withPhoenix(base, m3u)));
        assertEquals("http://p/1", urls(withPhoenix(null, m3u)));
        List<Channel> has = asList(new Channel("Y" + PHOENIX, "", "http://y/0"));
        assertEquals("http://y/0", urls(withPhoenix(has, m3u)));
    }

    @Test
    public void keepKindKeepsItemsOfTheKindInOrder() {
        // 纪录片 counts as MOVIE, matching kindOf, and the kept items are the same instances in input
        // order.
        List<CmsCatalog.Item> input = asList(item("动作片", "", "", "", 0, 0), item("国产剧", "", "", "", 0, 0),
            item("纪录片", "", "", "", 0, 0), item("综艺片", "", "", "", 0, 0));
        List<CmsCatalog.Item> movies = keepKind(input, CmsCatalog.MOVIE);
        assertEquals(2, movies.size());
        assertSame(input.get(0), movies.get(0));
        assertSame(input.get(2), movies.get(1));
    }
}
