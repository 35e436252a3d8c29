/*
 * UI tests of the live screen: curated rows grouped by channel group, D-pad focus moving between
 * rows, the national channel list, and playing a channel. Playing must stay in live mode, with no
 * highlight marks, no seek and no extra lines.
 */
package studio.syvinix.tv;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import stubs.StandIn;

/** Live TV: the curated rows, the national channels, playing a channel. */
public class LiveTest extends AppTest {
    static final String LIVE = "\u76f4\u64ad";

    void openLive() throws Exception {
        launch();
        click(LIVE);
        // Waiting for the focus as well as the card makes the D-pad checks start from CCTV-1.
        waitFor("the first card focused", () -> find("CCTV-1") != null && focus() == find("CCTV-1"));
    }

    View focus() {
        return a.getWindow().getDecorView().findFocus();
    }

    List<String> cards() {
        List<String> out = new ArrayList<>();
        for (View v : all(a.content)) if (v.isClickable() && v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        return out;
    }

    void focusMoves(int key, String to) {
        // After each key, the focused view must be the one found by the given text.
        press(key);
        assertSame(to, find(to), focus());
    }

    @Test
    public void liveShowsCuratedRowsByGroupAndUpDownMoveBetweenRows() throws Exception {
        openLive();
        assertEquals("live", a.screen);
        List<String> t = texts();
        assertTrue(t.toString(), t.indexOf("央视") < t.indexOf("卫视") && t.indexOf("卫视") < t.indexOf("海外"));
        // The groups appear in order and six curated cards are shown, together with the expected
        // notice text. Down and up keep the focus moving to the next or previous row, reaching the
        // 全国频道 button at the bottom.
        assertEquals(List.of("CCTV-1 综合", "CCTV-13 新闻", "湖南卫视", "浙江卫视", "凤凰卫视中文台", "NHK World"), cards());
        assertNotNull(find("\u6d77\u5916\u53ea\u7559\u4e86\u80fd\u6253\u5f00\u7684 2 \u4e2a"));
        focusMoves(KEYCODE_DPAD_RIGHT, "CCTV-13");
        focusMoves(KEYCODE_DPAD_DOWN, "浙江卫视");
        focusMoves(KEYCODE_DPAD_DOWN, "NHK");
        focusMoves(KEYCODE_DPAD_DOWN, "全国频道");
        focusMoves(KEYCODE_DPAD_UP, "凤凰");
        focusMoves(KEYCODE_DPAD_UP, "湖南卫视");
    }

    @Test
    public void nationalKeepsFirstOfEachNameDropsRtmpAndAddsPhoenixOnce() throws Exception {
        openLive();
        click("全国频道");
        waitFor("national cards", () -> find("江苏卫视") != null);
        // The national list has seven cards, and clicking CCTV-1 plays its https URL.
        assertEquals(List.of("CCTV-1 综合", "CCTV-5 体育", "CCTV-13 新闻", "湖南卫视", "浙江卫视", "江苏卫视", "凤凰卫视中文台"), cards());
        click("CCTV-1");
        assertEquals("https://live.example/cctv1.m3u8", a.playingUrl);
    }

    @Test
    public void channelPlaysLiveWithoutMarksLinesOrSeekAndBackReturns() throws Exception {
        // A highlight entry matching CCTV is served, and the test waits until it is loaded, so the
        // empty marks come from live mode and not from missing data.
        StandIn.override("media-host.example/tv/highlights.json",
            "{\"entries\":[{\"match\":{\"titleContains\":\"CCTV\"},\"highlights\":[{\"timeSec\":5,\"text\":\"x\"}]}]}");
        openLive();
        waitFor("highlights", () -> !a.highlights.match("CCTV-13 新闻", 0).isEmpty());
        click("CCTV-13");
        assertEquals("player", a.screen);
        assertTrue(a.liveMode);
        assertTrue(a.marks.isEmpty());
        waitFor("playing", () -> a.video.getCurrentPosition() > 500);
        long at = a.video.getCurrentPosition();
        // Right must not seek, and after 2 s MultiSource has still found no lines.
        press(KEYCODE_DPAD_RIGHT);
        assertTrue(a.video.getCurrentPosition() < at + 5000);
        run(2000);
        assertTrue(MultiSource.lines.isEmpty());
        press(KEYCODE_BACK);
        assertEquals("live", a.screen);
        assertNotNull(find("全国频道"));
    }
}
