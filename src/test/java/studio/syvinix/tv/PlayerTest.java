/*
 * Drives episode playback with remote-key presses and checks the video player after each one.
 * Every test opens an episode through play, which searches, clicks the result and episode buttons,
 * and waits until the player reports STATE_READY. Small helpers then read the position, the loaded
 * URL, the time label and the highlight mark views. Line switching is checked through the static
 * MultiSource.lines and MultiSource.current, which play fills.
 */
package studio.syvinix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The player: play, seek and pause, highlight marks, lines and switching, stop and back. */
public class PlayerTest extends AppTest {
    static final String HLS = "https://vod.example/hls/";

    /**
     * The result label is the title joined to a source name, so play("星河夜话", 2) clicks "星河夜话 · 量子"
     * and then "第 2 集".
     */
    void play(String title, int n) throws Exception {
        a.search(title);
        click(title + " · 量子");
        click("第 " + n + " 集");
        ready();
    }

    /**
     * The null check comes first because the player may not exist yet right after the episode
     * click.
     */
    void ready() throws InterruptedException {
        waitFor("READY", () -> a.video != null && a.video.getPlaybackState() == Player.STATE_READY);
    }

    long pos() {
        return a.video.getCurrentPosition();
    }

    String url() {
        return a.video.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    String time() {
        // Returns the first text shaped like "0:15 / 1:00" (any count of minute digits, two second
        // digits), or null when no such text shows.
        for (String t : texts()) if (t.matches("\\d+:\\d\\d / \\d+:\\d\\d")) return t;
        return null;
    }

    List<View> marks() {
        List<View> out = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView())) if (v.getTag() instanceof Highlight) out.add(v);
        return out;
    }

    @Test
    public void episodePlaysShowsTimeSeeksAndPauses() throws Exception {
        launch();
        play("星河夜话", 1);
        // Waiting until the label leaves 0:00 makes p a mid-stream position, so the seeks below
        // start from real playback.
        waitFor("the time", () -> time().endsWith(" / 1:00") && !time().startsWith("0:00"));
        long p = pos();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right press moves 10 s, so two presses give p + 20000, checked within 100 ms.
        assertEquals(p + 20000, pos(), 100);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(p + 10000, pos(), 100);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.video.getPlayWhenReady());
        // While paused for 1.5 s the position must not move, and the label must show it in the
        // app's clock format.
        run(1500);
        assertEquals(p + 10000, pos(), 100);
        assertEquals(a.clock(pos()) + " / 1:00", time());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.video.getPlayWhenReady());
        // Being more than a second past the paused spot proves that playback resumed.
        waitFor("playing on", () -> pos() > p + 11000);
    }

    @Test
    public void marksSitWhereMarkerXPutsThemAndUpJumpsToTheNext() throws Exception {
        launch();
        play("星河夜话", 1);
        // A width above zero means layout has run, so mark positions can be compared.
        waitFor("two marks", () -> marks().size() == 2 && marks().get(0).getWidth() > 0);
        SeekBar bar = null;
        for (View v : all(a.getWindow().getDecorView())) if (v instanceof SeekBar) bar = (SeekBar) v;
        long duration = a.video.getDuration();
        List<Integer> seconds = new ArrayList<>();
        for (View m : marks()) {
            int s = ((Highlight) m.getTag()).timeSec;
            seconds.add(s);
            // The fraction is the mark time over the duration: 15 s in a 60000 ms video gives
            // 0.25, and the mark's centre must match markerX within 0.01 px.
            float x = HighlightGeometry.markerX(bar.getWidth(), bar.getPaddingLeft(), bar.getPaddingRight(),
                    bar.getThumb().getIntrinsicWidth(), bar.getThumbOffset(), s * 1000f / duration,
                    bar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            assertEquals(x, m.getX() + m.getWidth() / 2f, 0.01);
        }
        assertTrue(seconds.toString(), seconds.contains(15) && seconds.contains(40));
        // Up jumps to the next mark in order, toasting its name and landing exactly on its second.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("开场", toast());
        assertEquals(15000, pos());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("高潮", toast());
        assertEquals(40000, pos());

        // A title without highlights must show no marks, including none left from the previous
        // episode.
        play("双城线路", 1);
        run(2000);
        assertEquals(0, marks().size());
    }

    @Test
    public void twoSourcesGiveTwoLinesAndMenuSwitchesAtThePosition() throws Exception {
        launch();
        play("双城线路", 1);
        waitFor("two lines", () -> MultiSource.lines.size() == 2);
        assertEquals("当前", MultiSource.lines.get(0).name);
        assertEquals(HLS + "lz-sc1.m3u8", MultiSource.lines.get(0).url);
        assertEquals("暴风", MultiSource.lines.get(1).name);
        assertEquals(HLS + "bf-sc1.m3u8", MultiSource.lines.get(1).url);
        assertEquals(0, MultiSource.current);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        long p = pos();
        // Menu moves to the next line at the current position, so after the reload the position is
        // at least where it was.
        press(KeyEvent.KEYCODE_MENU);
        assertEquals("暴风", toast());
        assertEquals(1, MultiSource.current);
        assertEquals(HLS + "bf-sc1.m3u8", url());
        ready();
        assertTrue(pos() + " from " + p, pos() >= p);
    }

    @Test
    public void backSavesProgressAndFocusesThePlayedEpisode() throws Exception {
        launch();
        play("星河夜话", 2);
        waitFor("some progress", () -> pos() >= 3000);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("detail", a.screen);
        JSONObject saved = new JSONObject(a.getPreferences(0).getString("continue", ""));
        assertEquals("星河夜话", saved.getString("title"));
        // The episode is saved zero-based: episode 2 is stored as 1, and index 1 of the saved
        // episode list holds its URL.
        assertEquals(1, saved.getInt("episode"));
        assertTrue(saved.toString(), saved.getLong("position") >= 3000);
        assertEquals(HLS + "ep2.m3u8", saved.getJSONObject("detail").getJSONArray("episodes").getString(1));
        // Back must return focus to the button of the episode that was played.
        assertEquals("第 2 集", ((TextView) a.getWindow().getDecorView().findFocus()).getText().toString());
    }

    @Test
    public void watchdogSwitchesToTheNextLineWhenTheLineStalls() throws Exception {
        launch();
        play("断流测试", 1);
        waitFor("two lines", () -> MultiSource.lines.size() == 2);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        long t = SystemClock.uptimeMillis();
        waitFor("the switch", () -> HLS.concat("bf-dl1.m3u8").equals(url()));
        // The switch must come within 18 s of the seeks onto the stalling line.
        assertTrue("switched by the stall count", SystemClock.uptimeMillis() - t < 18000);
        assertEquals("线路较慢，自动切换到「暴风」", toast());
        ready();
    }
}
