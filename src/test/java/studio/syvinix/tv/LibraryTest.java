/*
 * Drives the whole app through AppTest's helpers: launch, click by visible text, and waitFor on
 * the status line or view tree. It then checks the home rows, category tabs and chips, sports
 * ordering, the detail screen, continue watching, poster loading and the ranked source pool.
 * DiscoverScreens.SOURCES is static and shared, so a test that replaces it puts FIRST_SOURCES back
 * before relying on the full pool.
 */
package studio.syvinix.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import stubs.StandIn;

/** The library: home rows, tabs, sports, detail, continue watching, posters and the source pool. */
public class LibraryTest extends AppTest {

    void waitForHome() throws InterruptedException {
        // Loading is done only when the status reports a total (已整理) and no longer says 还在读取.
        waitFor("home to load", () -> status().startsWith("已整理") && !status().contains("还在读取"));
    }

    @Test
    public void homeShowsRowsOfEveryKindFromEverySource() throws Exception {
        launch();
        waitForHome();
        List<String> texts = texts();
        for (String kind : DiscoverScreens.LABELS) {
            assertTrue(kind, texts.contains("高分" + kind));
            assertTrue(kind, texts.contains("最新" + kind));
        }
        String joined = String.join("\n", texts);
        for (String[] source : DiscoverScreens.SOURCES) assertTrue(source[1], joined.contains(source[1]));
        // The status must carry an item count, as in "已整理 12 部 · …".
        assertTrue(status(), status().matches("已整理 \\d+ 部 · .*"));
    }

    @Test
    public void homeWithNoAnswersSaysSoAndRetryReloadsHome() throws Exception {
        // The rank body "{}" and a one-source pool make home come back empty. The status then
        // names the source that did not respond.
        StandIn.override("media-host.example/tv/rank.json", "{}");
        DiscoverScreens.SOURCES = new String[][] {{"lz", "量子", "https://down.example/api"}};
        launch("{}");
        waitFor("the empty home", () -> status().startsWith("这一页没有返回节目"));
        assertTrue(status(), status().contains("未响应：量子"));
        // The pool is restored before 重试, so the retry loads real rows. No 全部 chip exists, because
        // chips only appear on the movie tab.
        DiscoverScreens.SOURCES = FIRST_SOURCES.clone();
        click("重试");
        waitForHome();
        assertTrue(texts().contains("推荐"));
        assertTrue(texts().contains("高分电影"));
        assertNull("the movie tab's chips", find("全部"));
    }

    @Test
    public void categoryTabsShowTheirRowsAndChipsFilterByType() throws Exception {
        launch();
        waitForHome();
        click("电视剧");
        waitFor("series rows", () -> texts().contains("高分电视剧 · 国内"));
        click("综艺");
        waitFor("variety rows", () -> status().startsWith("综艺 已整理") && texts().contains("最新综艺 · 国内"));
        click("动漫");
        waitFor("anime rows", () -> texts().contains("高分动漫 · 国外"));
        click("电影");
        // The four movie rows are checked only after loading finishes. The 科幻片 chip narrows the
        // cards to one title, and 全部 brings back several.
        waitFor("movie rows", () -> status().startsWith("电影 已整理") && !status().contains("还在读取"));
        for (String row : new String[] {"推荐", "最新", "国内", "国外"}) assertTrue(row, texts().contains(row));
        click("科幻片");
        waitFor("the chip's type", () -> status().startsWith("科幻片 · "));
        assertEquals(Set.of("星际拓荒者"), new HashSet<>(cardNames()));
        click("全部");
        waitFor("all movies again", () -> status().startsWith("电影 已整理") && texts().contains("推荐"));
        assertTrue(cardNames().size() > 1);
    }

    @Test
    public void sportsTabRanksByTitleYear() throws Exception {
        launch();
        waitForHome();
        click("体育");
        waitFor("snooker results", () -> status().startsWith("体育 · 斯诺克 · "));
        List<String> names = cardNames();
        assertTrue(names.toString(), names.size() >= 4);
        int last = 9999;
        for (String name : names) {
            // The first 2000–2039 year in each card name is read and must never increase, so the
            // cards run newest first; a name without a year makes parseInt throw and fails the
            // test.
            int year = Integer.parseInt(name.replaceAll(".*?(20[0-3]\\d).*", "$1"));
            assertTrue(names.toString(), year <= last);
            last = year;
        }
        assertTrue(names.get(0).contains("2026"));
    }

    @Test
    public void posterCardOpensDetailAndItemWithoutEpisodesOffersSearch() throws Exception {
        launch();
        waitForHome();
        click("长河落日");
        assertEquals("detail", a.screen);
        // The detail line has the same shape as DiscoverScreens.caption.
        assertTrue(texts().toString(), find("8.1 分 · 热度 5200 · 中国大陆 · 2025 · HD · 量子") != null);
        assertNotNull(find("正片"));
        assertNotNull(find("用 LibreTV 搜索其它源"));
        assertTrue(status(), status().startsWith("共 1 集 · 确认播放 · 量子"));

        a.back();
        waitForHome();
        click("无源影片");
        // An item without episodes shows its status and exactly one button, a search for its own
        // title.
        assertTrue(status(), status().startsWith("这个条目没有可播放地址"));
        List<String> buttons = new ArrayList<>();
        for (View v : all(a.content)) if (v instanceof android.widget.Button) buttons.add(((android.widget.Button) v).getText().toString());
        assertEquals(List.of("用 LibreTV 搜索「无源影片」"), buttons);
    }

    @Test
    public void continueWatchingReopensTheEpisodeAtTheSavedPosition() throws Exception {
        launch();
        waitForHome();
        click("长河落日");
        click("正片");
        // Playback runs for at least 3 s so a position is saved before leaving with two backs.
        waitFor("playing", () -> a.video != null && a.video.getCurrentPosition() >= 3000);
        a.back();
        assertEquals("detail", a.screen);
        a.back();
        waitForHome();
        // The resume card is found by its title, episode and position text, and clicking it must
        // go straight to the player.
        View resume = waitForView("长河落日 · 第 1 集 · 0:0");
        assertTrue(texts().contains("继续观看"));
        resume.performClick();
        assertEquals("player", a.screen);
        waitFor("resumed", () -> a.video != null && a.video.getCurrentPosition() >= 3000);
    }

    @Test
    public void imagePostersAreShownAndOthersKeepTheLetter() throws Exception {
        launch();
        waitForHome();
        waitFor("the BOM-prefixed poster", () -> image("长河落日").getDrawable() != null);
        // After two more seconds the second card still has no drawable and keeps its letter.
        run(2000);
        assertNull(image("沉默证人").getDrawable());
    }

    @Test
    public void sourcePoolFollowsRankAfterStart() throws Exception {
        launch("{}");
        // After start the ranked pool replaces SOURCES with three keys in rank order, and hn is
        // not among them.
        waitFor("the ranked pool", () -> DiscoverScreens.SOURCES.length == 3);
        List<String> keys = new ArrayList<>();
        for (String[] source : DiscoverScreens.SOURCES) keys.add(source[0]);
        assertArrayEquals(new String[] {"lz", "bf", "ms"}, keys.toArray());
        assertFalse(keys.contains("hn"));
    }

    /**
     * Poster cards are the focusable views under a.posters that carry a content description.
     */
    List<String> cardNames() {
        List<String> names = new ArrayList<>();
        for (View v : all(a.posters)) if (v.isFocusable() && v.getContentDescription() != null) names.add(v.getContentDescription().toString());
        return names;
    }

    ImageView image(String card) {
        // The first ImageView inside the card found by its text is returned, or null when there is
        // none.
        for (View v : all(find(card))) if (v instanceof ImageView) return (ImageView) v;
        return null;
    }
}
