/*
 * Rule tests of MultiSource: applyRank rebuilding DiscoverScreens.SOURCES from the rank body, rank
 * listing playable lines for a title and episode, and probe measuring a stream. Bodies are set
 * with StandIn.override, and SOURCES is shared static state that the tests replace directly.
 */
package studio.syvinix.tv;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import stubs.StandIn;

/** Rule tests of MultiSource's pool ranking, line ranking and probing against the stand-in. */
public class MultiSourceTest extends AppTest {
    /**
     * HLS is removed from line URLs so the expected strings stay short.
     */
    static final String RANK = "media-host.example/tv/rank.json", HLS = "https://vod.example/hls/";

    static String keys() {
        StringBuilder b = new StringBuilder();
        for (String[] s : DiscoverScreens.SOURCES) b.append(s[0]).append(' ');
        return b.toString().trim();
    }

    /**
     * Each argument is "key" or "key=mbps". Without "=" the entry has no mbps field.
     */
    static String pool(String... e) {
        StringBuilder b = new StringBuilder("{\"sources\":[");
        for (int i = 0; i < e.length; i++) {
            String[] kv = e[i].split("=");
            b.append(i > 0 ? "," : "").append("{\"key\":\"").append(kv[0]).append("\",\"name\":\"N\",\"api\":\"https://a.example/\"")
                .append(kv.length > 1 ? ",\"mbps\":" + kv[1] : "").append('}');
        }
        return b.append("]}").toString();
    }

    /**
     * The assertion is on the same array instance, so applyRank must leave SOURCES untouched for
     * these bodies.
     */
    static void keepsPool(String body) {
        StandIn.override(RANK, body);
        String[][] old = DiscoverScreens.SOURCES;
        MultiSource.applyRank();
        assertSame(body, old, DiscoverScreens.SOURCES);
    }

    @Test
    public void applyRankKeepsFiveFastInRankOrderThenMsElseTheOldPool() {
        MultiSource.applyRank();
        assertEquals("lz bf ms", keys());
        // s (1.9) and n (no mbps) are dropped while b (2.0) is kept. The first five fast keys in
        // rank order are kept, which leaves out f, and ms is added at the end.
        StandIn.override(RANK, pool("a=5", "s=1.9", "b=2.0", "n", "c=9", "d=3", "e=4", "f=8"));
        MultiSource.applyRank();
        assertEquals("a b c d e ms", keys());
        StandIn.override(RANK, pool("a=5"));
        MultiSource.applyRank();
        assertEquals("a ms", keys());
        // Once SOURCES has been cut to one source, a fast-plus-slow pool, a broken body and an
        // empty object each keep the old array.
        DiscoverScreens.SOURCES = new String[][] {FIRST_SOURCES[0]};
        keepsPool(pool("a=5", "s=1"));
        keepsPool("{bad");
        keepsPool("{}");
    }

    static String lines(String title, int ep, String current) {
        List<String> out = new ArrayList<>();
        for (MultiSource.Line l : MultiSource.rank(title, ep, current)) {
            // Every returned line must report a positive speed.
            assertTrue(l.url, l.mbps > 0);
            out.add(l.name + " " + l.url.replace(HLS, ""));
        }
        return String.join(", ", out);
    }

    @Test
    public void rankTakesExactTitlesClampedEpisodeUrlsOnceFastestFirst() {
        String lz = FIRST_SOURCES[0][1];
        DiscoverScreens.SOURCES = new String[][] {{"bf", "B", "https://bfzy.example/api.php/provide/vod"}, FIRST_SOURCES[0], FIRST_SOURCES[1]};
        // Episode 1 gives sc2, and 7 clamps to the last episode, sc3. lz is listed before B. A
        // current URL renames its line 当前, and the partial title 双城 finds nothing.
        assertEquals(lz + " lz-sc2.m3u8, B bf-sc2.m3u8", lines("双城线路", 1, null));
        assertEquals(lz + " lz-sc3.m3u8, B bf-sc3.m3u8", lines("双城线路", 7, null));
        assertEquals(lz + " lz-sc1.m3u8, 当前 bf-sc1.m3u8", lines("双城线路", 0, HLS + "bf-sc1.m3u8"));
        assertEquals("", lines("双城", 0, null));
    }

    @Test
    public void probeFollowsMasterToVariantAndGivesZeroOnFailure() {
        // A master playlist is followed to its variant for a positive value. A missing file, or a
        // playlist with no segment URL, gives 0.
        assertTrue(MultiSource.probe(HLS + "master.m3u8") > 0);
        assertEquals(0, MultiSource.probe(HLS + "none.m3u8"), 0);
        StandIn.override("vod.example/hls/empty.m3u8", "#EXTM3U\n#EXTINF:10.0,\n#EXT-X-ENDLIST\n");
        assertEquals(0, MultiSource.probe(HLS + "empty.m3u8"), 0);
    }
}
