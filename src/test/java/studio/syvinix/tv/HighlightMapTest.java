/*
 * Checks HighlightMap.parse, which turns an "entries" JSON object into entries with sorted
 * highlights plus a warnings list for everything skipped. It also checks match, which picks the
 * highlights for a title and episode, and HighlightGeometry.markerX.
 */
package studio.syvinix.tv;

import static org.junit.Assert.*;
import static studio.syvinix.tv.HighlightGeometry.markerX;

import org.json.JSONException;
import org.junit.Test;

public class HighlightMapTest {
    private static HighlightMap parse(String singleQuoted) throws JSONException {
        return HighlightMap.parse(singleQuoted.replace('\'', '"'));
    }

    private static String entry(String match, int timeSec) {
        return "{'match':" + match + ",'highlights':[{'timeSec':" + timeSec + "}]}";
    }

    @Test
    public void parseSkipsBadEntriesAndMarksWithWarningsAndSortsEachEntry() throws Exception {
        // Six entries are dropped with a warning each: 1, {}, a blank title, the string episode
        // "2", episode 0, and B without highlights. C's four markers are each rejected, then C
        // itself, which makes 11. D is trimmed, episode 2.9 becomes 2, and its markers are sorted;
        // 1000000 is allowed but 1000001 and -1 are not.
        HighlightMap map = parse("\ufeff{'entries':[1,{},{'match':{'titleContains':' '}},"
            + "{'match':{'titleContains':'A','episode':'2'}},{'match':{'titleContains':'A','episode':0}},"
            + "{'match':{'titleContains':'B'}},{'match':{'titleContains':'C'},'highlights':"
            + "[{'text':'x'},{'timeSec':'5'},{'timeSec':-1},{'timeSec':1000001}]},"
            + "{'match':{'titleContains':' D ','episode':2.9},'highlights':[{'timeSec':1000000,'text':'b'},{'timeSec':10}]},"
            + "{'match':{'titleContains':'E','episode':null},'highlights':[{'timeSec':0}]}]}");
        assertEquals(11, map.warnings.size());
        assertTrue(map.warnings.get(0).startsWith("第 1 条"));
        assertTrue(map.warnings.get(6).contains("第 1 个标记"));
        assertEquals(2, map.entries.size());
        HighlightMap.Entry d = map.entries.get(0);
        assertEquals("D", d.titleContains);
        assertEquals(Integer.valueOf(2), d.episode);
        assertEquals(10, d.highlights.get(0).timeSec);
        assertEquals(1000000, d.highlights.get(1).timeSec);
        assertNull(map.entries.get(1).episode);
        // Null input, a missing "entries" and text that is not JSON throw JSONException instead of
        // giving an empty map.
        assertThrows(JSONException.class, () -> HighlightMap.parse(null));
        assertThrows(JSONException.class, () -> parse("{}"));
        assertThrows(JSONException.class, () -> parse("not json"));
    }

    @Test
    public void matchPrefersEpisodeEntryThenLongerTitleThenEarlierEntry() throws Exception {
        // "FOO - BAR：" ignores case and punctuation, so the longer "Foo Bar" beats "Foo" and,
        // being earlier, beats "foo·bar". Episode 1 selects the entry with episode 2, and episode
        // 2 falls back to plain "Foo". A null title or a negative episode gives nothing.
        HighlightMap map = parse("{'entries':[" + entry("{'titleContains':'Foo'}", 1) + ","
            + entry("{'titleContains':'Foo Bar'}", 2) + "," + entry("{'titleContains':'foo·bar'}", 3) + ","
            + entry("{'titleContains':'Foo','episode':2}", 4) + "," + entry("{'titleContains':'--'}", 5) + "]}");
        assertEquals(2, map.match("FOO - BAR：", 0).get(0).timeSec);
        assertEquals(4, map.match("foo bar", 1).get(0).timeSec);
        assertEquals(1, map.match("Foo", 0).get(0).timeSec);
        assertEquals(1, map.match("Foo", 2).get(0).timeSec);
        assertTrue(map.match("Baz", 0).isEmpty());
        assertTrue(map.match(null, 0).isEmpty());
        assertTrue(map.match("Foo", -1).isEmpty());
    }

    @Test
    public void markerXPlacesTheMarkerCentreAlongTheSpan() {
        // Expected centres: a width of 1000 at 0.5 gives 500, and the flag at 0.25 gives 739.5.
        // The two narrow cases give 23 within 30 and 19 within 20.
        assertEquals(500f, markerX(1000, 20, 20, 10, 4, 0.5f, false), 1e-3f);
        assertEquals(739.5f, markerX(1000, 20, 20, 10, 4, 0.25f, true), 1e-3f);
        assertEquals(23f, markerX(30, 10, 10, 20, 2, 0.5f, false), 1e-3f);
        assertEquals(19f, markerX(20, 10, 10, 20, 2, 1f, false), 1e-3f);
    }
}
