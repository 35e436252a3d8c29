/*
 * Walks the search, results, detail, settings and Bilibili screens through clicks and checks
 * screen names, toasts, the saved config and started intents. Search results and the Bilibili list
 * arrive asynchronously, so tests wait on the status text or a view before going on. box and
 * buttons read the first edit box and the button labels inside the content view.
 */
package studio.syvinix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.media3.common.Player;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Search through LibreTV, the settings page and the Bilibili page. */
public class SearchTest extends AppTest {
    /**
     * SEARCH both opens the search screen and submits it; GEAR opens settings.
     */
    static final String SEARCH = "\u641c\u7d22", GEAR = "\u8bbe\u7f6e";

    @Test
    public void settingsSavesAddressKeepingOtherKeysAndRefusesBadOnes() throws Exception {
        // The config starts with an updateUrl so that the save below can be shown to keep it.
        launch("{\"updateUrl\":\"" + CURRENT_VERSION + "\"}");
        click(SEARCH);
        a.searchBox.setText("铁拳");
        click(SEARCH);
        // Without a LibreTV address the search is refused and the screen stays put.
        assertEquals("请先在设置里填写 LibreTV 地址", toast());
        assertEquals("search", a.screen);
        a.back();
        click(GEAR);
        assertEquals("settings", a.screen);
        Path file = a.getFilesDir().toPath().resolve("config.json");
        String before = Files.readString(file);
        box().setText("ftp://libretv.example");
        click("保存");
        assertEquals("地址需以 http:// 或 https:// 开头", toast());
        // A refused address leaves config.json byte for byte unchanged.
        assertEquals(before, Files.readString(file));
        box().setText(" https://libretv.example ");
        click("保存");
        JSONObject saved = new JSONObject(Files.readString(file));
        // The address is saved trimmed.
        assertEquals("https://libretv.example", saved.getString("libretv"));
        assertEquals(CURRENT_VERSION, saved.getString("updateUrl"));
    }

    @Test
    public void searchListsBothSourcesAndAResultsEpisodePlays() throws Exception {
        launch();
        click(SEARCH);
        click(SEARCH);
        // An empty box gives a toast instead of a search.
        assertEquals("请输入片名", toast());
        a.searchBox.setText("双城线路");
        click(SEARCH);
        assertEquals("results", a.screen);
        assertTrue(texts().contains("搜索：双城线路"));
        // Two hits come back, one per source, each labelled title · source · remarks.
        waitFor("results", () -> status().startsWith("找到 2 条"));
        assertNotNull(find("双城线路 · 量子 · 全3集"));
        click("双城线路 · 暴风 · 全3集");
        waitFor("episodes", () -> "detail".equals(a.screen));
        assertEquals(List.of("第 1 集", "第 2 集", "第 3 集"), buttons());
        click("第 2 集");
        assertEquals("player", a.screen);
        // The episode URL comes from the chosen source's list.
        assertEquals("https://vod.example/hls/bf-sc2.m3u8", a.playingUrl);
        waitFor("READY", () -> a.video != null && a.video.getPlaybackState() == Player.STATE_READY);
    }

    /**
     * The detail page's LibreTV button searches for the title, both for a title with sources and
     * for one without.
     */
    @Test
    public void detailLibreTvButtonsSearchForTheTitle() throws Exception {
        launch();
        click("长河落日");
        click("\u7528 LibreTV \u641c\u7d22\u5176\u5b83\u6e90");
        waitFor("results", () -> status().startsWith("找到 1 条"));
        assertTrue(texts().contains("搜索：长河落日"));
        assertNotNull(find("长河落日 · 量子 · HD"));
        a.back();
        click("无源影片");
        click("\u7528 LibreTV \u641c\u7d22\u300c");
        waitFor("results", () -> status().startsWith("找到 1 条"));
        assertTrue(texts().contains("搜索：无源影片"));
    }

    @Test
    public void biliPageFindsClientsOpensBrowserAndWebPage() throws Exception {
        launch();
        click(GEAR);
        click("哔哩哔哩");
        assertEquals("bili", a.screen);
        // No Bilibili client is installed at first.
        assertTrue(status(), status().startsWith("未安装 B站客户端"));
        waitForView("哔哩哔哩出品·河西走廊");
        waitForView("bilibili纪录·人间烟火");
        // ShadowActivity records started intents, so each button's launch can be read back in
        // order.
        ShadowActivity sa = shadowOf(a);
        click("电视浏览器打开 B站首页");
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.bilibili.com", view.getDataString());
        box().setText("纪录片");
        click("浏览器搜索");
        // This is the box text percent-encoded as UTF-8.
        String kw = "keyword=%E7%BA%AA%E5%BD%95%E7%89%87";
        assertEquals("https://search.bilibili.com/all?" + kw, sa.getNextStartedActivity().getDataString());
        click("应用内搜索");
        assertEquals("biliweb", a.screen);
        // In-app search loads the mobile search page into the biliWeb WebView.
        assertEquals("https://m.bilibili.com/search?" + kw, shadowOf(a.biliWeb).getLastLoadedUrl());
        assertTrue(find("刷新").requestFocus());
        // Menu moves focus from refresh to the back button.
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(find("返回").isFocused());

        String pkg = "com.xiaodianshi.tv.yst";
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // Registers a launcher activity for the TV client package, so the package manager now
        // reports the client as installed.
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("bili", a.screen);
        // Leaving the web page drops biliWeb and rereads the clients, which now finds one.
        assertNull(a.biliWeb);
        assertTrue(status(), status().startsWith("已发现 1 个 B站客户端"));
        click("打开 ");
        assertEquals(pkg, sa.getNextStartedActivity().getComponent().getPackageName());
    }

    EditText box() {
        // Returns the first EditText in traversal order, or null.
        for (View v : all(a.content)) if (v instanceof EditText) return (EditText) v;
        return null;
    }

    List<String> buttons() {
        List<String> out = new ArrayList<>();
        // Labels are collected in traversal order, so the order of the episode list is checked
        // too.
        for (View v : all(a.content)) if (v instanceof Button) out.add(((Button) v).getText().toString());
        return out;
    }
}
