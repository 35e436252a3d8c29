/*
 * Checks LiveGuide's M3U parsing into Channel name, group and URL, and recommend's choice of one
 * playable channel per name.
 */
package studio.syvinix.tv;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static studio.syvinix.tv.LiveGuide.*;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

public class LiveGuideTest {
    private static List<String> describe(List<Channel> channels) {
        return channels.stream().map(c -> c.name + "|" + c.group + "|" + c.url).collect(Collectors.toList());
    }

    @Test
    public void parseM3uTakesNameAfterLastCommaGroupTitleAndNextNonCommentLine() {
        assertTrue(parseM3u(null).isEmpty());
        assertTrue(parseM3u("").isEmpty());
        // CRLF is handled. The orphan URL before any #EXTINF is ignored. The name is the text
        // after the last comma, even with a comma inside tvg-name. #EXTVLCOPT and blank lines are
        // skipped. The second orphan URL is ignored, and Lost, with no URL before the next
        // #EXTINF, is dropped.
        String text = "#EXTM3U\r\nhttp://orphan.example/0\r\n"
            + "#EXTINF:-1 tvg-name=\"a,b\" group-title=\"News\",One, Two \r\n#EXTVLCOPT:http-user-agent=x\n\n  http://a.example/1 \n"
            + "http://orphan.example/1\n#EXTINF:-1,Three\nrtmp://b.example/2\n#EXTINF:-1,Lost\n#EXTINF:-1,Four\nhttps://c.example/3";
        assertEquals(asList("Two|News|http://a.example/1", "Three||rtmp://b.example/2", "Four||https://c.example/3"),
            describe(parseM3u(text)));
    }

    @Test
    public void recommendKeepsFirstHttpChannelOfEachNameInOrder() {
        List<Channel> all = asList(new Channel("A", "", "rtmp://x/0"),
            new Channel("A", "", "http://x/1"), new Channel("B", "", "https://x/2"),
            new Channel("A", "", "http://x/3"), new Channel("C", "", "HTTP://x/4"));
        assertEquals(asList("A||http://x/1", "B||https://x/2"), describe(recommend(all)));
    }
}
