/*
 * Builds every screen of the TV app in code inside one activity and switches between them by
 * replacing the content view. page() creates the shell and bumps loadGeneration, and each screen
 * method sets the screen string that back() and dispatchKeyEvent route on. Network and file work
 * runs on the cms pool and reports back through the ui handler, where a result is dropped once
 * loadGeneration (and, for posters, shelfGeneration) has moved on. One ExoPlayer lives in video;
 * stopVideo records a resume entry before releasing it, and playerKey maps remote keys to pause,
 * seek, highlight jumps and line switching.
 */
package studio.syvinix.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 唯一的界面：片库、详情、播放、直播、搜索与设置都在这里换页。界面全部用代码搭建。
 */
public class MainActivity extends Activity {
    static final String TAG = "MuziTV";
    static final String HIGHLIGHTS_URL = "https://media-host.example/tv/highlights.json";
    static final int ACCENT = 0xfff5c451;

    /**
     * Every view update coming from a cms task is posted through this main-looper handler.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate and shut down in onDestroy; async swallows the rejection that later
     * submissions then raise.
     */
    ExecutorService cms;
    LinearLayout content;
    TextView status;
    /**
     * Compared by back() and dispatchKeyEvent to decide where Back leads and whether player keys
     * apply.
     */
    String screen = "";
    int libraryTab = -1;
    LinearLayout posters, shelfNav;
    EditText searchBox;
    int shelfGeneration;
    /**
     * Incremented by each page() call; callbacks that captured an older value discard their
     * results.
     */
    long loadGeneration;
    JSONObject currentDetail;
    JSONArray episodes;
    /**
     * Start position in milliseconds for the next play() call, which consumes it and resets it to
     * 0.
     */
    long resumeAt;
    /**
     * liveMode turns off seeking, highlights, line switching and progress saving; directLive makes
     * Back from the player return to the live screen. playEpisode clears both.
     */
    boolean directLive, liveMode;
    ExoPlayer video;
    WebView biliWeb;
    LinearLayout biliBar;

    /** 正在播放（或刚播放过）的集数，从 0 开始。 */
    int episode;
    String playingUrl;
    /**
     * Written by loadHighlights on a cms thread and read on the main thread, so volatile makes the
     * replaced map visible to readers.
     */
    volatile HighlightMap highlights = HighlightMap.empty();
    /**
     * Highlights matched to the current title and episode; the up key scans them in list order.
     */
    List<Highlight> marks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        cms = Executors.newFixedThreadPool(4);
        // Both loads run in the background, so the library opens without waiting for ranking or
        // highlights.
        async(MultiSource::applyRank);
        async(this::loadHighlights);
        Updater.auto(this);
        DiscoverScreens.openLibrary(this);
    }

    @Override
    protected void onStop() {
        stopVideo();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopVideo();
        cms.shutdownNow();
        BiliScreens.destroy(this);
        super.onDestroy();
    }

    void loadHighlights() {
        try {
            HighlightMap map = HighlightMap.parse(DiscoverScreens.httpGet(HIGHLIGHTS_URL));
            for (String warning : map.warnings) Log.w(TAG, "highlights: " + warning);
            // The map is published only after parsing succeeds; on any failure the previous map
            // (empty at start) stays in place.
            highlights = map;
        } catch (Throwable t) {
            Log.w(TAG, "highlights: " + t);
        }
    }

    // ---- 外壳与小部件 ----

    /** 每一页的起点：丢弃旧页的迟到结果，停掉播放，换上「顶栏 + 可滚动内容」的外壳。 */
    void page(String title) {
        // Bumping the generation first makes every pending callback from the old page drop its
        // result.
        loadGeneration++;
        // The web view and the player are torn down before their views are replaced, and stopVideo
        // saves progress first.
        BiliScreens.destroy(this);
        stopVideo();
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xff0f1622);
        shell.setPadding(dp(24), dp(12), dp(24), 0);
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = text(getString(R.string.app_name), 20);
        name.setTextColor(ACCENT);
        top.addView(name);
        top.addView(text(title, 20));
        // status is recreated for each page, so a reference held from an earlier page points at a
        // detached view.
        status = text("", 14);
        status.setTextColor(0xff9aa6b8);
        // Zero width with weight 1 lets the status text take whatever width the two titles leave
        // free.
        top.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        shell.addView(top);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipChildren(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll area all the height below the top bar.
        shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(shell);
    }

    int dp(int value) {
        // Example: at density 2.0, dp(24) returns 48 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(0xffffffff);
        t.setPadding(dp(4), dp(4), dp(4), dp(4));
        return t;
    }

    Button button(String label, final Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(0xffffffff);
        GradientDrawable on = new GradientDrawable();
        on.setColor(0xff3a4c68);
        on.setCornerRadius(dp(8));
        on.setStroke(dp(2), ACCENT);
        GradientDrawable off = new GradientDrawable();
        off.setColor(0xff243044);
        off.setCornerRadius(dp(8));
        StateListDrawable face = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the focused face must come before
        // the empty state set that matches everything.
        face.addState(new int[] {android.R.attr.state_focused}, on);
        face.addState(new int[0], off);
        b.setBackground(face);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    void addButton(ViewGroup parent, String label, Runnable action) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        parent.addView(button(label, action), lp);
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    String enc(String value) {
        try {
            // UnsupportedEncodingException is an IOException; in that case the raw value is
            // returned.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    /** "m:ss"，满一小时为 "h:mm:ss"。 */
    String clock(long ms) {
        // Negative input clamps to 0, so an unknown duration, which the player reports as a
        // negative value, shows 0:00. Examples: 65000 ms gives 1:05, and 3725000 ms gives 1:02:05.
        long s = Math.max(0, ms) / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** 一行原因，永不为 null。 */
    String safe(Throwable e) {
        if (e == null) return "未知错误";
        String message = e.getMessage();
        // A blank message falls back to the class name, so a bare NullPointerException reads
        // "NullPointerException"; newlines become spaces to keep the reason on one status line.
        String reason = message == null || message.trim().isEmpty() ? e.getClass().getSimpleName() : message.trim();
        return reason.replace('\n', ' ');
    }

    static String read(InputStream in) throws IOException {
        // The try-with-resources also closes the stream passed in, so callers hand it over. The
        // whole body is buffered before it is decoded as UTF-8.
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            toast("没有可以打开网页的应用");
        }
    }

    void launch(String pkg) {
        // The TV (leanback) launch entry is preferred, with the regular launcher entry as a
        // fallback.
        Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            toast("无法启动 " + pkg);
            return;
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void async(Runnable task) {
        try {
            // After shutdownNow in onDestroy, execute throws; dropping that exception means late
            // submissions do nothing.
            cms.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** 后台取图；只认图片字节，画面或货架已换时丢弃。 */
    void loadPoster(final String url, final ImageView view, final long gen, final int shelf) {
        if (url == null || url.isEmpty()) return;
        async(() -> {
            try {
                byte[] raw = MultiSource.bytes(url, 10000, 4 << 20);
                // Bytes that fail the image check are dropped before decoding, and a null bitmap
                // from an undecodable payload is dropped too.
                if (!PosterUrls.isImage(raw)) return;
                byte[] image = PosterUrls.payload(raw);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) return;
                ui.post(() -> {
                    // Both generations are read on the main thread, where they are changed, so a
                    // poster for a replaced page or shelf is never applied.
                    if (gen == loadGeneration && shelf == shelfGeneration) view.setImageBitmap(bitmap);
                });
            } catch (Throwable ignored) {
            }
        });
    }

    // ---- 按键与返回 ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BiliScreens sees every key first and may consume it.
        if (BiliScreens.onKey(this, event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back acts on key-up only, but both down and up are consumed, so the system never
            // finishes the activity on Back.
            if (event.getAction() == KeyEvent.ACTION_UP) back();
            return true;
        }
        // Player keys are handled on key-down only; keys playerKey declines fall through to normal
        // focus handling.
        if ("player".equals(screen) && event.getAction() == KeyEvent.ACTION_DOWN && playerKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    void back() {
        if ("biliweb".equals(screen)) {
            BiliScreens.onBack(this);
        } else if ("player".equals(screen)) {
            // From the player, live playback goes back to the live screen, a detail goes back to
            // its episode list focused on the episode just played, and anything else goes to the
            // library.
            boolean live = directLive;
            stopVideo();
            if (live) showLive();
            else if (currentDetail != null) listEpisodes(episode);
            else DiscoverScreens.openLibrary(this);
        } else if (!"library".equals(screen)) {
            DiscoverScreens.openLibrary(this);
        }
    }

    // ---- 选集与继续观看 ----

    void renderEpisodes() {
        listEpisodes(0);
    }

    /** 继续观看：列出选集后直接从 resumeAt 播放第 index 集。 */
    void renderEpisodes(int index) {
        listEpisodes(index);
        playEpisode(index);
    }

    String detailTitle() {
        JSONObject info = currentDetail == null ? null : currentDetail.optJSONObject("videoInfo");
        return info == null ? "" : info.optString("title");
    }

    private void listEpisodes(int focus) {
        page(detailTitle());
        screen = "detail";
        int count = episodes == null ? 0 : episodes.length();
        for (int i = 0; i < count; i++) {
            final int index = i;
            String entry = episodes.optString(i);
            int cut = entry.indexOf('$');
            addButton(content, cut >= 0 ? entry.substring(0, cut) : "第 " + (i + 1) + " 集", () -> {
                // Choosing an episode from the list starts from the beginning and discards any
                // pending resume position.
                resumeAt = 0;
                playEpisode(index);
            });
        }
        status.setText("共 " + count + " 集 · 确认播放");
        // The buttons are the only children of content, so a child index equals an episode index;
        // an out-of-range focus is ignored.
        if (focus >= 0 && focus < content.getChildCount()) content.getChildAt(focus).requestFocus();
    }

    private void playEpisode(int index) {
        String entry = episodes.optString(index);
        liveMode = false;
        directLive = false;
        episode = index;
        // Everything after the first $ is the address; with no $, indexOf gives -1, so the whole
        // entry is used.
        play(entry.substring(entry.indexOf('$') + 1), detailTitle());
    }

    // ---- 播放器 ----

    void play(final String url, final String title) {
        // Releasing the previous player first also stores its progress under the old episode.
        stopVideo();
        screen = "player";
        playingUrl = url;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0x99000000);
        overlay.setPadding(dp(24), dp(8), dp(24), dp(12));
        overlay.addView(text(title, 18));
        final FrameLayout track = new FrameLayout(this);
        final SeekBar bar = new SeekBar(this);
        // The bar only displays progress; seeking goes through playerKey.
        bar.setFocusable(false);
        track.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        overlay.addView(track);
        final TextView time = text(clock(0) + " / " + clock(0), 15);
        overlay.addView(time);
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        final ExoPlayer player = new ExoPlayer.Builder(this).build();
        video = player;
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                toast(safe(error));
            }
        });
        // The pending resume position is consumed here and cleared, so later plays start at 0
        // unless it is set again.
        player.setMediaItem(MediaItem.fromUri(url), resumeAt);
        resumeAt = 0;
        player.prepare();
        player.setPlayWhenReady(true);
        // Live playback gets no marks; otherwise the highlight map is matched by title and current
        // episode.
        marks = liveMode ? new ArrayList<Highlight>() : highlights.match(title, episode);

        // This ticker reposts itself every second and stops once video no longer refers to this
        // player. Marks are placed once, after the duration is known and the bar has been laid out
        // with a non-zero width.
        ui.post(new Runnable() {
            boolean placed;
            @Override public void run() {
                if (video != player) return;
                long position = player.getCurrentPosition(), duration = player.getDuration();
                time.setText(clock(position) + " / " + clock(duration));
                if (duration > 0) {
                    bar.setMax((int) duration);
                    bar.setProgress((int) position);
                    if (!placed && bar.getWidth() > 0) {
                        placeMarks(track, bar, duration);
                        placed = true;
                    }
                }
                ui.postDelayed(this, 1000);
            }
        });

        // Live playback skips line ranking and watching.
        if (liveMode) return;
        boolean known = false;
        // A URL already among the ranked lines is a line switch, and the list is kept; a new URL
        // clears the list and ranks lines for this title and episode in the background.
        for (MultiSource.Line line : MultiSource.lines) if (line.url.equals(url)) known = true;
        if (!known) {
            MultiSource.lines = new ArrayList<>();
            MultiSource.current = 0;
            final int ep = episode;
            async(() -> {
                final List<MultiSource.Line> ranked = MultiSource.rank(title, ep, url);
                ui.post(() -> {
                    // The ranking is discarded if playback has moved to another URL meanwhile.
                    if (!url.equals(playingUrl)) return;
                    MultiSource.lines = ranked;
                    // current becomes the playing URL's position in the ranked list; if that URL
                    // is absent, it stays 0.
                    for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).url.equals(url)) MultiSource.current = i;
                });
            });
        }
        MultiSource.watch(this, title);
    }

    /**
     * 每个精彩标记是进度条上方的一个小色块，中心落在 SeekBar 拇指到达该时刻时的中心 x 上，
     * 所以 view.getX() + 宽度 / 2 == markerX(...)。
     */
    private void placeMarks(FrameLayout track, SeekBar bar, long duration) {
        Drawable thumb = bar.getThumb();
        // A bar without a thumb counts as thumb width 0.
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        boolean rtl = bar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (Highlight mark : marks) {
            View dot = new View(this);
            dot.setBackgroundColor(ACCENT);
            dot.setTag(mark);
            int width = dp(4);
            track.addView(dot, new FrameLayout.LayoutParams(width, dp(12), Gravity.CENTER_VERTICAL | Gravity.START));
            float center = HighlightGeometry.markerX(bar.getWidth(), bar.getPaddingLeft(), bar.getPaddingRight(),
                    thumbWidth, bar.getThumbOffset(), mark.timeMs() / (float) duration, rtl);
            // Shifting left by half the width centers the dot; a 4 dp dot moves back 2 dp.
            dot.setX(center - width / 2f);
        }
    }

    private boolean playerKey(int code) {
        if (video == null) return false;
        long position = video.getCurrentPosition();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                video.setPlayWhenReady(!video.getPlayWhenReady());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In live mode the arrows are declined, so they fall back to focus movement.
                if (liveMode) return false;
                long step = code == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000;
                long duration = video.getDuration();
                long target = Math.max(0, position + step);
                // Steps are 10 s, clamped at 0 and, when known, at the duration: 5000 ms minus a
                // step gives 0, and 595000 ms plus a step in a 600000 ms video gives 600000.
                video.seekTo(duration > 0 ? Math.min(duration, target) : target);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                for (Highlight mark : marks) {
                    // Seeks to the first mark in list order that lies strictly after the current
                    // position; if none does, the key is still consumed.
                    if (mark.timeMs() > position) {
                        video.seekTo(mark.timeMs());
                        toast(mark.text);
                        return true;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Menu is consumed even when there is no line to switch to.
                if (liveMode || MultiSource.lines.isEmpty()) return true;
                // Cycles with wraparound: with 3 lines, current 2 moves to 0.
                MultiSource.current = (MultiSource.current + 1) % MultiSource.lines.size();
                MultiSource.Line line = MultiSource.lines.get(MultiSource.current);
                // The new line resumes at the same position.
                resumeAt = position;
                play(line.url, detailTitle());
                toast(line.name);
                return true;
            default:
                return false;
        }
    }

    /** 释放播放器；点播时先把进度记进「继续观看」。 */
    void stopVideo() {
        ExoPlayer player = video;
        if (player == null) return;
        // Only on-demand playback with a loaded detail is saved: title, episode, position and the
        // full detail JSON, stored under "continue" in this activity's private preferences.
        if (!liveMode && currentDetail != null) {
            try {
                JSONObject saved = new JSONObject();
                saved.put("title", detailTitle());
                saved.put("episode", episode);
                saved.put("position", player.getCurrentPosition());
                saved.put("detail", currentDetail);
                getPreferences(Context.MODE_PRIVATE).edit().putString("continue", saved.toString()).apply();
            } catch (Exception e) {
                Log.w(TAG, "continue: " + e);
            }
        }
        // Clearing video before release stops the progress ticker and makes a repeated call return
        // early.
        video = null;
        player.release();
    }

    // ---- 直播 ----

    void showLive() {
        page("直播");
        screen = "live";
        Button national = button("全国频道", this::showNational);
        content.addView(national);
        // The national button is added first, so it comes before whatever fillLive adds and
        // receives the initial focus.
        DiscoverScreens.fillLive(this, national);
        national.requestFocus();
    }

    private void showNational() {
        page("全国频道");
        screen = "live";
        final LinearLayout picks = new LinearLayout(this);
        picks.setOrientation(LinearLayout.VERTICAL);
        picks.setClipChildren(false);
        final TextView note = text("正在读取全国频道…", 15);
        content.addView(picks);
        content.addView(note);
        final long gen = loadGeneration;
        async(() -> {
            try {
                // The CN list is required, and its failure lands in the outer catch and on the
                // note; the HK list is optional, so its failure is only logged and hk stays null.
                String cn = DiscoverScreens.cachedGet(DiscoverScreens.CN_M3U);
                String hk = null;
                try {
                    hk = DiscoverScreens.cachedGet(DiscoverScreens.HK_M3U);
                } catch (IOException e) {
                    Log.w(TAG, "hk: " + e);
                }
                final List<LiveGuide.Channel> list =
                        DiscoverScreens.withPhoenix(LiveGuide.recommend(LiveGuide.parseM3u(cn)), hk);
                ui.post(() -> DiscoverScreens.showLivePicks(this, gen, picks, note, list, null));
            } catch (Exception e) {
                final String why = safe(e);
                ui.post(() -> {
                    // The note is updated only if the same page is still showing and it is still a
                    // live screen.
                    if (gen == loadGeneration && "live".equals(screen)) note.setText("频道表读取失败：" + why);
                });
            }
        });
    }

    // ---- 搜索（LibreTV）与设置 ----

    File configFile() {
        return new File(getFilesDir(), "config.json");
    }

    JSONObject config() {
        try {
            // A missing or malformed file yields an empty object, so callers see every key as
            // unset.
            return new JSONObject(read(new FileInputStream(configFile())));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    String libretv() {
        String base = config().optString("libretv", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    void search(String text) {
        final String query = text == null ? "" : text.trim();
        if (query.isEmpty()) {
            toast("请输入片名");
            return;
        }
        final String base = libretv();
        if (base.isEmpty()) {
            toast("请先在设置里填写 LibreTV 地址");
            return;
        }
        page("搜索：" + query);
        screen = "results";
        status.setText("正在搜索…");
        // A missing "list" is treated as empty, so the results page then reports 0 matches.
        getJson(base + "/api/search?wd=" + enc(query), "搜索失败：", found -> {
            JSONArray list = found.optJSONArray("list");
            showResults(base, list == null ? new JSONArray() : list);
        });
    }

    private void showResults(final String base, JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            // Entries that are not objects are skipped, so the child count read below matches the
            // buttons actually added.
            if (item == null) continue;
            addButton(content, item.optString("vod_name") + " · " + item.optString("source_name") + " · "
                    + item.optString("vod_remarks"), () -> openResult(base, item));
        }
        status.setText("找到 " + content.getChildCount() + " 条 · 确认查看选集");
        if (content.getChildCount() > 0) content.getChildAt(0).requestFocus();
    }

    private void openResult(String base, JSONObject item) {
        status.setText("正在读取选集…");
        // Both the id and the source code are URL-encoded into the query.
        getJson(base + "/api/detail?id=" + enc(item.optString("vod_id")) + "&source=" + enc(item.optString("source_code")),
                "读取失败：", detail -> {
                    JSONArray list = detail.optJSONArray("episodes");
                    // currentDetail is set before rendering so that stopVideo, back and
                    // detailTitle work on this detail.
                    currentDetail = detail;
                    episodes = list == null ? new JSONArray() : list;
                    renderEpisodes();
                });
    }

    /** 在 cms 上取一个 JSON 对象，页面未换时交给 then；失败原因写进状态栏。 */
    private void getJson(final String url, final String failure, final Consumer<JSONObject> then) {
        // The generation is captured when the request is made, so a page change while it runs
        // drops both the result and the failure message. A malformed JSON body is reported as a
        // failure as well.
        final long gen = loadGeneration;
        async(() -> {
            try {
                final JSONObject body = new JSONObject(DiscoverScreens.httpGet(url));
                ui.post(() -> {
                    if (gen == loadGeneration) then.accept(body);
                });
            } catch (Exception e) {
                final String why = safe(e);
                ui.post(() -> {
                    if (gen == loadGeneration) status.setText(failure + why);
                });
            }
        });
    }

    void showSettings() {
        page("设置");
        screen = "settings";
        content.addView(text("版本 " + BuildConfig.VERSION_NAME + "（" + BuildConfig.VERSION_CODE + "）", 16));
        content.addView(text("LibreTV 地址（搜索需要）", 16));
        LinearLayout row = new LinearLayout(this);
        final EditText address = new EditText(this);
        address.setSingleLine(true);
        address.setTextColor(0xffffffff);
        address.setHintTextColor(0xff9da9bc);
        address.setHint("https://…");
        address.setText(config().optString("libretv", ""));
        row.addView(address, new LinearLayout.LayoutParams(0, dp(52), 1));
        // The field's text is read when Save is clicked, not when the page is built.
        row.addView(button("保存", () -> saveLibretv(address.getText().toString())));
        content.addView(row);
        addButton(content, "检查更新", () -> Updater.check(this));
        addButton(content, "哔哩哔哩", () -> DiscoverScreens.openTab(this, 6));
        status.setText("返回键回到片库");
        address.requestFocus();
    }

    private void saveLibretv(String value) {
        String address = value.trim();
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            toast("地址需以 http:// 或 https:// 开头");
            return;
        }
        // The config is read back first and only libretv is replaced, so other keys in config.json
        // are kept.
        JSONObject c = config();
        try (FileOutputStream out = new FileOutputStream(configFile())) {
            c.put("libretv", address);
            out.write(c.toString().getBytes(StandardCharsets.UTF_8));
            toast("已保存");
        } catch (Exception e) {
            toast("保存失败：" + safe(e));
        }
    }
}
