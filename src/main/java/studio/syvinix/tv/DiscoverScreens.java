/*
 * Builds the TV library screens: a shelf of tab buttons, poster rows for each catalog kind,
 * sub-category chips, sports search results, live channel rows and a page of tagged titles. Every
 * loader captures the activity's load generation and a new shelf generation. It runs network work
 * on a.cms through run() and posts results back through a.ui, where stale() or an explicit
 * generation check drops results meant for a screen the user has left. Network bodies go through
 * cachedGet, which shares a ten-minute LRU cache across all loaders. Rows are horizontal scrollers
 * of focusable cards, and after each repaint wireFocus or wireLive relinks up/down d-pad
 * neighbours.
 */
package studio.syvinix.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated, so
 * all state lives in the MainActivity passed to each method and in the static CACHE.
 */
final class DiscoverScreens {
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600,000). cachedGet reuses a stored body only
     * while now - Hit.at is below this, so a body fetched 9 minutes ago is served and one fetched
     * 10 minutes ago is fetched again.
     */
    static final long CACHE_MS = 10 * 60 * 1000L;
    static final String HK_M3U = "https://iptv-org.github.io/iptv/countries/hk.m3u";
    static final String CN_M3U = "https://tvfeeds.example/tv/live-all-v3.m3u";
    /**
     * Each row is {key, display name, base API URL}. Column 0 is matched by loadSub (which skips
     * "ms") and by sportsSourceOrder, column 1 appears in status and failure text, and column 2 is
     * passed to query(). The array length sets every left[0] counter, so adding a row adds one
     * background task per loader.
     */
    static String[][] SOURCES = {
        {"lz", "\u91cf\u5b50", "https://cj.lziapi.com/api.php/provide/vod"},
        {"ms", "\u6728\u5b50\u4f53\u80b2", "https://tvfeeds.example/tv/sports/"}
    };
    // Tab id for each shelf button, in button order.
    static final int[] TAB_IDS = {0, 1, 3, 2, 4, 5};
    /**
     * Indexed by tab id 0..3, in the same order as KINDS and LABELS. addSubChips puts one extra
     * chip in front of these. A chip only loads rows when its text matches a type_name returned by
     * a source's ac=list call.
     */
    static final String[][] SUBS = {
        {"\u52a8\u4f5c\u7247", "\u559c\u5267\u7247", "\u6050\u6016\u7247", "\u79d1\u5e7b\u7247", "\u7231\u60c5\u7247", "\u5267\u60c5\u7247", "\u6218\u4e89\u7247", "\u8bb0\u5f55\u7247"},
        {"\u56fd\u4ea7\u5267", "\u6b27\u7f8e\u5267", "\u9999\u6e2f\u5267", "\u97e9\u56fd\u5267", "\u53f0\u6e7e\u5267", "\u65e5\u672c\u5267", "\u6d77\u5916\u5267", "\u6cf0\u56fd\u5267"},
        {"\u5927\u9646\u7efc\u827a", "\u6e2f\u53f0\u7efc\u827a", "\u65e5\u97e9\u7efc\u827a", "\u6b27\u7f8e\u7efc\u827a"},
        {"\u65e5\u97e9\u52a8\u6f2b", "\u56fd\u4ea7\u52a8\u6f2b", "\u6d77\u5916\u52a8\u6f2b", "\u6b27\u7f8e\u52a8\u6f2b", "\u6e2f\u53f0\u52a8\u6f2b", "\u52a8\u753b\u7247"}
    };
    /**
     * markSportChips compares chip text by equality. SPORTS_DEFAULT is the same string as the
     * fourth entry here, so the initial highlight lands on that button.
     */
    static final String[] SPORTS_CHIPS = {"\u8db3\u7403", "\u7bee\u7403", "\u4e52\u4e53\u7403", "\u65af\u8bfa\u514b", "\u7fbd\u6bdb\u7403", "\u7f51\u7403", "\u53f0\u7403"};
    static final String SPORTS_DEFAULT = "\u65af\u8bfa\u514b";
    /**
     * KINDS, LABELS and SUBS are parallel: index i is tab id i for ids 0..3, and loadHome builds
     * one bucket per KINDS entry.
     */
    static final String[] KINDS = {"movie", "series", "variety", "anime"};
    static final String[] LABELS = {"\u7535\u5f71", "\u7535\u89c6\u5267", "\u7efc\u827a", "\u52a8\u6f2b"};
    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so every get moves the entry
     * to the tail and eviction drops the entry read least recently. It is wrapped in
     * synchronizedMap because cachedGet runs on several executor tasks at once.
     */
    static final Map<String, Hit> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, Hit>(32, 0.75f, true) {
                // Called after each put. Once a 65th distinct URL is stored, size() is 65 > 64,
                // and the head entry, the one read least recently, is removed.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Hit> e) { return size() > 64; }
            });

    private DiscoverScreens() {}

    /**
     * Immutable pair of a response body and the wall-clock millisecond time it was fetched;
     * cachedGet compares that time to CACHE_MS.
     */
    static final class Hit {
        final String body;
        final long at;
        Hit(String body, long at) { this.body = body; this.at = at; }
    }

    /**
     * Rebuilds the library screen: the top-bar icons, the tab shelf, an optional continue-watching
     * button, and an empty a.posters column that loadTab fills. The saved a.libraryTab decides
     * which tab opens and which shelf button gets focus.
     */
    static void openLibrary(final MainActivity a) {
        // Only -1 (home) through 4 (sports) are kept. Tab ids 5 and 6 open other screens through
        // openTab and never reach libraryTab, so any other value falls back to home.
        if (a.libraryTab < -1 || a.libraryTab > 4) a.libraryTab = -1;
        a.page("tvhome.example");
        a.screen = "library";
        addLibraryChrome(a);

        // Shelf buttons sit in a horizontal scroller so all six stay reachable on narrow screens.
        // collectRows also treats this scroller as a focus row when it walks a root that contains
        // it.
        HorizontalScrollView shelfScroller = new HorizontalScrollView(a);
        shelfScroller.setHorizontalScrollBarEnabled(false);
        // Scroller is not focusable; keep d-pad focus only on shelf buttons.
        shelfScroller.setFocusable(false);
        shelfScroller.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout shelf = new LinearLayout(a);
        shelfScroller.addView(shelf);
        a.content.addView(shelfScroller);
        // Captured before openTab runs, because openTab overwrites a.libraryTab; ids 5 and 6
        // return early and leave it unchanged.
        int selectId = a.libraryTab;

        final String[] names = {"\u7535\u5f71", "\u7535\u89c6\u5267", "\u52a8\u6f2b", "\u7efc\u827a", "\u4f53\u80b2", "\u76f4\u64ad"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            // Button i opens TAB_IDS[i], so the visible order can differ from the KINDS order. For
            // example, the third button (i = 2) opens tab 3 and the fourth opens tab 2.
            Button tab = a.button(names[i], new Runnable() { public void run() { openTab(a, TAB_IDS[index]); } });
            tab.setTextSize(15); tab.setSingleLine(true); tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
            // Fixed 48dp height with wrap-content width; single line plus end ellipsis keeps long
            // labels from growing the shelf.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(48));
            lp.setMargins(a.dp(3), a.dp(6), a.dp(3), a.dp(6));
            shelf.addView(tab, lp);
        }

        // The "continue" preference holds a JSON object with title, a zero-based episode index, a
        // position fed to a.clock, and a detail object carrying an episodes array. An empty string
        // means nothing is saved, and unparsable JSON is dropped by the outer catch, so no button
        // appears.
        String last = a.getPreferences(Context.MODE_PRIVATE).getString("continue", "");
        if (!last.isEmpty()) {
            try {
                final JSONObject c = new JSONObject(last);
                a.content.addView(a.text("\u7ee7\u7eed\u89c2\u770b", 20));
                // The episode is shown as index + 1, so a stored 0 reads as episode 1.
                a.addButton(a.content, c.optString("title") + " \u00b7 \u7b2c " + (c.optInt("episode") + 1)
                        + " \u96c6 \u00b7 " + a.clock(c.optLong("position")), new Runnable() {
                    public void run() {
                        try {
                            // getJSONObject and getJSONArray throw when detail or episodes is
                            // missing. The catch turns that into a toast instead of leaving
                            // currentDetail half-set.
                            a.currentDetail = c.getJSONObject("detail");
                            a.episodes = a.currentDetail.getJSONArray("episodes");
                            a.resumeAt = c.optLong("position");
                            // Math.min caps a stored index past the end of the current list. For
                            // example, a stored 7 with 5 episodes renders index 4.
                            a.renderEpisodes(Math.min(c.optInt("episode"), a.episodes.length() - 1));
                        } catch (Exception e) { a.toast("\u8bb0\u5f55\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u641c\u7d22"); }
                    }
                });
            } catch (Exception ignored) {}
        }
        // A fresh posters column on every visit. loadTab clears and refills it, and
        // setClipChildren(false) lets focused cards scale beyond the row bounds.
        a.posters = new LinearLayout(a);
        a.posters.setOrientation(LinearLayout.VERTICAL);
        a.posters.setClipChildren(false);
        a.content.addView(a.posters);

        // Set before openTab so openTab's own markTabs call finds the shelf.
        a.shelfNav = shelf;
        // For home (-1) no TAB_IDS entry matches, so every shelf button keeps the plain colour.
        markTabs(shelf, selectId);
        openTab(a, selectId);
        // Finds the shelf button that opens selectId. For selectId 2 the loop stops at k = 3; for
        // home (-1) nothing matches and focus goes to the first button.
        int target = 0;
        for (int k = 0; k < TAB_IDS.length; k++) {
            if (TAB_IDS[k] == selectId) { target = k; break; }
        }
        // The bounds check keeps getChildAt from returning null if the shelf has fewer buttons
        // than target.
        if (shelf.getChildCount() > target) shelf.getChildAt(target).requestFocus();
    }

    /**
     * Search screen: a text box and a button that both call a.search with the current text. The
     * editor listener fires for every IME action id and returns true, so the key is always
     * consumed.
     */
    public static void openSearch(final MainActivity a) {
        a.page("\u641c\u7d22");
        a.screen = "search";
        LinearLayout row = new LinearLayout(a);
        a.searchBox = new EditText(a);
        a.searchBox.setSingleLine(true); a.searchBox.setTextColor(0xffffffff); a.searchBox.setTextSize(19);
        a.searchBox.setHintTextColor(0xff9da9bc); a.searchBox.setHint("\u7535\u5f71\u3001\u7535\u89c6\u5267\u3001\u7efc\u827a");
        row.addView(a.searchBox, new LinearLayout.LayoutParams(0, a.dp(52), 1));
        row.addView(a.button("\u641c\u7d22", new Runnable() { public void run() { a.search(a.searchBox.getText().toString()); } }));
        a.content.addView(row);
        a.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) { a.search(a.searchBox.getText().toString()); return true; }
        });
        a.status.setText("\u8f93\u5165\u7247\u540d\u540e\u786e\u8ba4");
        a.searchBox.requestFocus();
    }

    /**
     * Walks up two parents from a.content to the shell and expects the shell's first child to be a
     * LinearLayout top bar. Any other shape returns without changes. The search and settings icons
     * are inserted in front of the bar's last child.
     */
    static void addLibraryChrome(final MainActivity a) {
        ViewParent p = a.content.getParent();
        if (!(p instanceof View)) return;
        ViewParent outer = ((View) p).getParent();
        if (!(outer instanceof ViewGroup)) return;
        ViewGroup shell = (ViewGroup) outer;
        if (shell.getChildCount() == 0 || !(shell.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout top = (LinearLayout) shell.getChildAt(0);
        top.setGravity(Gravity.CENTER_VERTICAL);
        View search = iconButton(a, "search", new Runnable() {
            public void run() { openSearch(a); }
        });
        View settings = iconButton(a, "gear", new Runnable() {
            public void run() { a.showSettings(); }
        });
        // Index of the bar's current last child. With 3 children, status is 2: search goes to
        // index 2, settings to 3, and the old last child moves to 4, so it stays last.
        int status = top.getChildCount() - 1;
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(a.dp(48), a.dp(48));
        sp.setMargins(a.dp(6), 0, a.dp(4), 0);
        top.addView(search, status, sp);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(a.dp(48), a.dp(48));
        gp.setMargins(0, 0, a.dp(8), 0);
        top.addView(settings, status + 1, gp);
    }

    /**
     * A plain View drawn in onDraw: a filled circle with a gear or magnifier stroke. Every colour
     * and the stroke width depend on isFocused(), which is why the focus listener below calls
     * invalidate. Any kind other than "gear" draws the magnifier.
     */
    static View iconButton(final MainActivity a, final String kind, final Runnable action) {
        View button = new View(a) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(isFocused() ? 0xff3a4c68 : 0xff243044);
                // Radius is half the shorter side minus 2px, so the fill stays inside the square
                // bounds set by the 48x48dp params.
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - 2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(isFocused() ? 3.4f : 2.4f);
                paint.setColor(isFocused() ? MainActivity.ACCENT : 0xffe7edf6);
                if ("gear".equals(kind)) drawGear(canvas, paint, w, h); else drawGlass(canvas, paint, w, h);
            }
        };
        button.setFocusable(true); button.setClickable(true);
        button.setContentDescription("gear".equals(kind) ? "\u8bbe\u7f6e" : "\u641c\u7d22");
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focus changes do not redraw a custom View on their own, so invalidate forces onDraw
            // to pick up the focused colours.
            public void onFocusChange(View v, boolean focused) { v.invalidate(); }
        });
        return button;
    }

    /**
     * Lens radius is 16% of the shorter side, centred at 42% of each axis. The handle starts at r
     * * 0.72 along the diagonal, near the rim at 45°, and ends at 74%. For 48px: r = 7.68, centre
     * 20.16, handle from about 25.7 to 35.5.
     */
    static void drawGlass(Canvas c, Paint p, float w, float h) {
        float r = Math.min(w, h) * 0.16f, cx = w * 0.42f, cy = h * 0.42f;
        c.drawCircle(cx, cy, r, p); c.drawLine(cx + r * .72f, cy + r * .72f, w * .74f, h * .74f, p);
    }

    /**
     * Hub circle with radius 14% of the shorter side. Eight spokes at 45° steps (PI * i / 4) run
     * from 1px to 7px outside the hub, in absolute pixels whatever the view size.
     */
    static void drawGear(Canvas c, Paint p, float w, float h) {
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * .14f;
        c.drawCircle(cx, cy, r, p);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4; float sx = (float) Math.cos(angle), sy = (float) Math.sin(angle);
            c.drawLine(cx + sx * (r + 1), cy + sy * (r + 1), cx + sx * (r + 7), cy + sy * (r + 7), p);
        }
    }

    /**
     * Ids 5 and 6 hand off to other screens without touching libraryTab, so coming back to the
     * library reopens the previous tab. Ids -1 through 4 are stored, highlighted and loaded.
     */
    public static void openTab(MainActivity a, int id) {
        if (id == 5) { a.showLive(); return; }
        if (id == 6) { BiliScreens.show(a); return; }
        a.libraryTab = id;
        if (a.shelfNav != null) markTabs(a.shelfNav, id);
        loadTab(a, id);
    }

    /**
     * Colours the button whose position maps through TAB_IDS to selectId with the accent; all
     * others get white. The i < TAB_IDS.length check covers shelves with more buttons than mapped
     * ids.
     */
    private static void markTabs(LinearLayout shelf, int selectId) {
        for (int i = 0; i < shelf.getChildCount(); i++) {
            if (shelf.getChildAt(i) instanceof Button) {
                Button b = (Button) shelf.getChildAt(i);
                boolean on = i < TAB_IDS.length && TAB_IDS[i] == selectId;
                b.setTextColor(on ? MainActivity.ACCENT : 0xffffffff);
            }
        }
    }

    /**
     * Clears posters and starts one tab's load. The pre-increment of shelfGeneration makes every
     * callback still pending from an earlier tab or chip fail stale(), so late results cannot
     * paint into the new page.
     */
    private static void loadTab(MainActivity a, final int id) {
        final int shelf = ++a.shelfGeneration;
        // Only read here; the value is compared against a.loadGeneration when each callback
        // arrives.
        final long gen = a.loadGeneration;
        a.posters.removeAllViews();
        // Any negative id is the home page: a heading, then loadHome.
        if (id < 0) { a.posters.addView(a.text("\u63a8\u8350", 22)); loadHome(a, gen, shelf); return; }
        if (id == 4) {
            a.posters.addView(a.text("\u4f53\u80b2", 22));
            a.posters.addView(a.text("\u70b9\u64ad\u5185\u4f53\u80b2\uff1a\u65af\u8bfa\u514b/\u53f0\u7403\u4f18\u5148\u91cf\u5b50+\u66b4\u98ce\uff08\u5217\u8868\u6709 2025\u20132026\uff09\uff1b\u8db3\u7403\u7bee\u7403\u4ecd\u53ef\u7528\u7ea2\u725b\u3002\u6309\u6807\u9898\u5e74\u4efd\u518d\u6309\u66f4\u65b0\u65f6\u95f4\u3002\u6ce8\u610f\uff1a\u91cf\u5b50/\u66b4\u98ce\u65af\u8bfa\u514b\u64ad\u653e\u94fe\u5076\u53d1 404\u3002", 15));
            loadSports(a, gen, shelf, SPORTS_DEFAULT);
            return;
        }
        // For category tabs 0..3, posters ends up as [title, intro, chip scroller, rows host].
        // loadSub keeps the first three children and replaces the rest, so this order must hold.
        String intro = id == 0
                ? "\u63a8\u8350\u7efc\u5408\u8bc4\u5206\u4f18\u5148\u3001\u540c\u6863\u770b\u6700\u65b0\u66f4\u65b0\u3002\u56fd\u5185\u3001\u56fd\u5916\u5206\u5f00\u6392\u3002\u6ca1\u6807\u5730\u533a\u7684\u5e76\u8fdb\u56fd\u5916\u3002"
                : id == 2 ? "\u4ee5\u5927\u9646\u548c\u97e9\u56fd\u4e3a\u4e3b\uff0c\u518d\u52a0\u4e00\u4e24\u90e8\u5176\u4ed6\u5730\u533a\u91cc\u8bc4\u5206\u6700\u9ad8\u7684\u3002"
                : id == 3 ? "\u4f18\u5148\u65e5\u97e9\u52a8\u6f2b\u91cc\u7684\u70ed\u8840\u3001\u6218\u6597\u3001\u5947\u5e7b\u3001\u5192\u9669\u3001\u79d1\u5e7b\u3002\u604b\u7231\u3001\u751c\u5ba0\u8fd9\u7c7b\u540d\u5b57\u4f1a\u9760\u540e\u6216\u7701\u7565\u3002\u9ad8\u5206\u4ecd\u6309\u771f\u5b9e\u8bc4\u5206\u6392\u5217\u3002"
                : "\u9ad8\u5206\u884c\u53ea\u6536\u5f55\u6709\u8bc4\u5206\u7684\u8282\u76ee\u3002\u6ca1\u6709\u8bc4\u5206\u65f6\u6309\u66f4\u65b0\u65f6\u95f4\u6392\u5217\u3002\u6ca1\u6807\u5730\u533a\u7684\u5e76\u8fdb\u56fd\u5916\u3002\u63a8\u8350\u884c\u7efc\u5408\u8bc4\u5206+\u6700\u65b0\u3002";
        // Safe to index LABELS here because ids below 0 and id 4 returned above, and openLibrary
        // clamps to at most 4.
        a.posters.addView(a.text(LABELS[id], 22));
        a.posters.addView(a.text(intro, 15));
        addSubChips(a, id, gen, shelf);
        loadCategory(a, id, gen, shelf);
    }

    /**
     * Builds the chip row: a leading catch-all chip followed by SUBS[id]. Every click first resets
     * all chips to white. The leading chip reruns loadTab, which rebuilds the row with itself
     * highlighted; any other chip highlights itself and calls loadSub with the gen captured here.
     */
    private static void addSubChips(final MainActivity a, final int id, final long gen, final int shelf) {
        HorizontalScrollView scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFocusable(false);
        scroller.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        final LinearLayout row = new LinearLayout(a);
        scroller.addView(row); a.posters.addView(scroller); column(a);
        // One slot longer than SUBS[id]. Tab 2 has 4 sub names, so it shows 5 chips.
        String[] names = new String[SUBS[id].length + 1]; names[0] = "\u5168\u90e8";
        System.arraycopy(SUBS[id], 0, names, 1, SUBS[id].length);
        for (int i = 0; i < names.length; i++) {
            final String sub = names[i];
            Button b = a.button(sub, new Runnable() { public void run() {
                // Casts every child to Button, which holds because this row only ever receives
                // buttons from the loop below.
                for (int j = 0; j < row.getChildCount(); j++) ((Button) row.getChildAt(j)).setTextColor(0xffffffff);
                if ("\u5168\u90e8".equals(sub)) loadTab(a, id);
                else { markChip(row, sub); loadSub(a, id, sub, gen); } } });
            b.setTextSize(14); b.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(44));
            lp.setMargins(a.dp(3), a.dp(4), a.dp(3), a.dp(4)); row.addView(b, lp);
        }
        markChip(row, "\u5168\u90e8");
    }

    /**
     * Matches by button text, which works because each label is exactly the string passed as sub.
     */
    private static void markChip(LinearLayout row, String sub) {
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            b.setTextColor(sub.equals(b.getText().toString()) ? MainActivity.ACCENT : 0xffffffff);
        }
    }

    /**
     * Replaces the rows below the chips with one sub-category. The background task tries SOURCES
     * in order, skips "ms", and stops once one source has produced items. It finds the type whose
     * type_name equals sub, or equals sub with the first replace() argument swapped for the
     * second, then reads pages 1 and 2 of that type.
     */
    private static void loadSub(final MainActivity a, final int id, final String sub, final long gen) {
        // A new shelf generation makes loadCategory or earlier loadSub callbacks for this tab
        // stale, so they cannot paint over the sub-category rows.
        final int shelf = ++a.shelfGeneration;
        while (a.posters.getChildCount() > 3) a.posters.removeViewAt(3);
        final LinearLayout host = column(a); a.posters.addView(host);
        a.status.setText("\u6b63\u5728\u8bfb\u53d6" + sub + "\u2026");
        run(a, new Runnable() { public void run() {
            final List<CmsCatalog.Item> found = new ArrayList<>(); String failed = null;
            for (String[] s : SOURCES) {
                // !found.isEmpty() turns the rest of the loop into no-ops once a source has
                // produced items, so results are never merged across sources.
                if ("ms".equals(s[0]) || !found.isEmpty()) continue;
                String source = s[2];
                try {
                    JSONArray classes = classes(source); String typeId = null;
                    for (int j = 0; j < classes.length(); j++) {
                        JSONObject c = classes.getJSONObject(j);
                        String name = c.optString("type_name");
                        if (sub.equals(name) || sub.replace("\u8bb0\u5f55", "\u7eaa\u5f55").equals(name)) { typeId = c.optString("type_id"); break; }
                    }
                    // With typeId "6", this fetches query(source, "ac=videolist&t=6&pg=1") and
                    // then pg=2, each through the cache.
                    if (typeId != null) for (int page = 1; page <= 2; page++)
                        found.addAll(CmsCatalog.parse(cachedGet(query(source, "ac=videolist&t=" + typeId + "&pg=" + page)), s[0], s[1], source));
                } catch (Exception e) { failed = e.getMessage(); }
            }
            final String error = failed;
            a.ui.post(new Runnable() { public void run() {
                // Drops the result if the tab, chip or screen changed while the fetch ran.
                if (stale(a, gen, shelf, "library")) return;
                if (found.isEmpty()) a.status.setText(sub + " \u6682\u65e0\u5185\u5bb9" + (error == null ? "" : "\uff1a" + error));
                else { paintCategory(a, host, found, sub, gen, shelf); a.status.setText(sub + " \u00b7 " + found.size() + " \u90e8"); }
            } });
        } });
    }

    /**
     * Home page. For each of the four kinds, a high column and a fresh column are added up front,
     * so the page order (kind 0 high, kind 0 fresh, kind 1 high and so on) is fixed before data
     * arrives. One task per source fills buckets kind by kind, and each batch repaints its own
     * kind.
     */
    private static void loadHome(final MainActivity a, final long gen, final int shelf) {
        @SuppressWarnings("unchecked") final List<CmsCatalog.Item>[] buckets = new ArrayList[KINDS.length];
        final LinearLayout[] high = new LinearLayout[KINDS.length], fresh = new LinearLayout[KINDS.length];
        // dirty[i] marks a kind whose repaint was skipped because focus was inside its columns;
        // finishHome retries these once every source is done.
        final boolean[] dirty = new boolean[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) {
            buckets[i] = new ArrayList<>(); high[i] = column(a); fresh[i] = column(a);
            a.posters.addView(high[i]); a.posters.addView(fresh[i]);
        }
        // One-element array so the posted runnables can decrement it; it counts sources that have
        // not yet posted their final callback.
        final int[] left = {SOURCES.length}; final List<String> failed = new ArrayList<>(); a.status.setText(loadingText());
        for (int si = 0; si < SOURCES.length; si++) {
            final int index = si;
            run(a, new Runnable() { public void run() {
                // Per source: added counts kept items across all kinds and failures counts
                // type-page fetches that threw.
                String err = null; int added = 0, failures = 0;
                try {
                    JSONArray classes = classes(SOURCES[index][2]);
                    for (int i = 0; i < KINDS.length; i++) {
                        final int kind = i;
                        // typeIds picks this source's category ids for the kind, capped by
                        // typeLimit; each id costs one first-page request.
                        List<String> ids = CmsCatalog.typeIds(classes, KINDS[i], CmsCatalog.typeLimit(KINDS[i]));
                        final List<CmsCatalog.Item> batch = new ArrayList<>();
                        for (int j = 0; j < ids.size(); j++) {
                            try {
                                String body = cachedGet(query(SOURCES[index][2], "ac=videolist&t=" + ids.get(j) + "&pg=1"));
                                batch.addAll(keepKind(CmsCatalog.parse(body, SOURCES[index][0], SOURCES[index][1],
                                        SOURCES[index][2]), KINDS[i]));
                            } catch (Exception e) { failures++; }
                        }
                        // Empty batches post nothing, so only kinds with new items repaint.
                        added += batch.size(); if (batch.isEmpty()) continue;
                        a.ui.post(new Runnable() { public void run() {
                            if (stale(a, gen, shelf, "library")) return;
                            buckets[kind].addAll(batch);
                            paintHomeKind(a, high[kind], fresh[kind], buckets[kind], LABELS[kind], gen, shelf, dirty, kind);
                            // Passes left[0] without decrementing, so this update can only show
                            // the in-progress status; the source's final callback below does the
                            // decrement.
                            finishHome(a, buckets, failed, left[0], dirty, high, fresh, gen, shelf);
                        } });
                    }
                    // A source is reported only when it added nothing and at least one page
                    // failed. A source with no matching types and no errors is not reported. If
                    // classes() throws, the catch below reports it.
                    err = added == 0 && failures > 0 ? SOURCES[index][1] : null;
                } catch (Exception e) { err = SOURCES[index][1]; }
                final String failure = err;
                a.ui.post(new Runnable() { public void run() {
                    if (stale(a, gen, shelf, "library")) return;
                    if (failure != null && !failed.contains(failure)) failed.add(failure);
                    // The pre-decrement passes the new count. With two sources, the first final
                    // callback passes 1 and the second passes 0, which enables the dirty repaint
                    // and the retry button.
                    finishHome(a, buckets, failed, --left[0], dirty, high, fresh, gen, shelf);
                } });
            } });
        }
    }

    /**
     * Category tab 0..3: one host column, one task per source, and each source fetches the first
     * page of every matching type id filtered by keepKind. Results accumulate in all and repaint
     * after each source, unless focus is inside host; in that case dirty[0] is set and the repaint
     * is skipped.
     */
    private static void loadCategory(final MainActivity a, final int index, final long gen, final int shelf) {
        final List<CmsCatalog.Item> all = new ArrayList<>(); final LinearLayout host = column(a); a.posters.addView(host);
        final int[] left = {SOURCES.length}; final List<String> failed = new ArrayList<>(); final boolean[] dirty = {false};
        a.status.setText("\u6b63\u5728\u8bfb\u53d6" + LABELS[index] + "\u2026");
        for (int si = 0; si < SOURCES.length; si++) {
            final int source = si;
            run(a, new Runnable() { public void run() {
                final List<CmsCatalog.Item> batch = new ArrayList<>(); String err = null;
                try {
                    JSONArray classes = classes(SOURCES[source][2]);
                    List<String> ids = CmsCatalog.typeIds(classes, KINDS[index], CmsCatalog.typeLimit(KINDS[index]));
                    int failures = 0;
                    for (int j = 0; j < ids.size(); j++) {
                        try {
                            String body = cachedGet(query(SOURCES[source][2],
                                    "ac=videolist&t=" + ids.get(j) + "&pg=1"));
                            batch.addAll(keepKind(CmsCatalog.parse(body, SOURCES[source][0], SOURCES[source][1],
                                    SOURCES[source][2]), KINDS[index]));
                        } catch (Exception e) { failures++; }
                    }
                    // A source counts as failed when it produced nothing and either had no
                    // matching types or at least one page threw.
                    if (batch.isEmpty() && (ids.isEmpty() || failures > 0)) err = SOURCES[source][1];
                } catch (Exception e) { err = SOURCES[source][1]; }
                final String fail = err;
                a.ui.post(new Runnable() { public void run() {
                    if (stale(a, gen, shelf, "library")) return;
                    if (fail != null && !failed.contains(fail)) failed.add(fail);
                    // left[0] is decremented here, before the status text below, so the final
                    // source's callback sees 0.
                    all.addAll(batch); left[0]--;
                    // Repainting moves cards out from under the focused view, so the repaint is
                    // skipped while focus is inside host.
                    if (!hosted(a.getCurrentFocus(), host)) { paintCategory(a, host, all, LABELS[index], gen, shelf); dirty[0] = false; }
                    else dirty[0] = true;
                    if (left[0] == 0 && dirty[0] && !hosted(a.getCurrentFocus(), host)) { paintCategory(a, host, all, LABELS[index], gen, shelf); dirty[0] = false; }
                    // The count uses dedupe so a title returned by two sources counts once, while
                    // painting is handed the raw list.
                    List<CmsCatalog.Item> merged = CmsCatalog.dedupe(all); int count = merged.size();
                    a.status.setText(categoryStatus(LABELS[index], count, failed, left[0], scored(merged)));
                    // Shown only when every source finished with zero items. The retry clears the
                    // whole shared CACHE so every URL is fetched again, and it does nothing if the
                    // user has already left the library screen.
                    if (left[0] == 0 && count == 0) a.addButton(a.posters, "\u91cd\u8bd5", new Runnable() { public void run() { if ("library".equals(a.screen)) { CACHE.clear(); loadTab(a, index); } } });
                } });
            } });
        }
    }

    /**
     * Rebuilds one kind's two columns from homeRows. Rows whose title starts with the prefix
     * tested below go into the high column and all others into fresh. wireFocus then runs over the
     * whole posters tree so up/down links cross kind boundaries.
     */
    private static void paintHomeKind(MainActivity a, LinearLayout high, LinearLayout fresh,
            List<CmsCatalog.Item> all, String label, long gen, int shelf, boolean[] dirty, int index) {
        // Do not repaint a row group while it holds focus; mark it dirty instead.
        if (hosted(a.getCurrentFocus(), high) || hosted(a.getCurrentFocus(), fresh)) { dirty[index] = true; return; }
        dirty[index] = false; high.removeAllViews(); fresh.removeAllViews();
        for (CmsCatalog.Row row : CmsCatalog.homeRows(label, all))
            renderRow(a, row.title.startsWith("\u9ad8\u5206") ? high : fresh, row, gen, shelf);
        wireFocus(a.posters);
    }

    /**
     * After every source is done (left == 0), repaints each kind left dirty if focus has moved out
     * of it. The status then sums deduped counts per bucket, so an item repeated across sources
     * inside one kind counts once.
     */
    private static void finishHome(MainActivity a, List<CmsCatalog.Item>[] buckets, List<String> failed, int left,
            boolean[] dirty, LinearLayout[] high, LinearLayout[] fresh, long gen, int shelf) {
        if (left == 0) for (int i = 0; i < dirty.length; i++) if (dirty[i] && !hosted(a.getCurrentFocus(), high[i]) &&
                !hosted(a.getCurrentFocus(), fresh[i])) paintHomeKind(a, high[i], fresh[i],
                buckets[i], LABELS[i], gen, shelf, dirty, i);
        int count = 0; int scoredCount = 0;
        for (List<CmsCatalog.Item> bucket : buckets) {
            List<CmsCatalog.Item> merged = CmsCatalog.dedupe(bucket); count += merged.size(); scoredCount += scored(merged);
        }
        a.status.setText(homeStatus(count, scoredCount, failed, left));
        // Appended to posters when every source finished and nothing was found; the retry empties
        // the shared cache first so nothing stale is reused.
        if (left == 0 && count == 0) a.addButton(a.posters, "\u91cd\u8bd5", new Runnable() { public void run() {
            if ("library".equals(a.screen)) { CACHE.clear(); loadTab(a, -1); } } });
    }

    /**
     * Replaces host's rows with categoryRows. Focus is wired over the attached posters tree so the
     * chip row and these rows share one up/down chain; when posters is not attached, only host is
     * wired.
     */
    private static void paintCategory(MainActivity a, LinearLayout host, List<CmsCatalog.Item> all, String title, long gen, int shelf) {
        host.removeAllViews();
        for (CmsCatalog.Row row : CmsCatalog.categoryRows(title, all)) renderRow(a, host, row, gen, shelf);
        wireFocus(a.posters != null && a.posters.isAttachedToWindow() ? a.posters : host);
    }
    /**
     * Repaints the tagged page's rows; poster loads are tied to the current a.shelfGeneration
     * rather than a captured one.
     */
    private static void paintTagged(MainActivity a, LinearLayout host, List<CmsCatalog.Item> all, long gen) {
        // Skip repainting while a card in this host has focus.
        if (hosted(a.getCurrentFocus(), host)) return;
        host.removeAllViews();
        for (CmsCatalog.Row row : CmsCatalog.taggedRows(all))
            renderRow(a, host, row, gen, a.shelfGeneration);
        wireFocus(host);
    }

    /**
     * Adds a section title and then a scroller holding one card per item. Each scroller becomes
     * one row for collectRows, so rows and scrollers must stay one to one.
     */
    private static void renderRow(MainActivity a, LinearLayout host, CmsCatalog.Row row, long gen, int shelf) {
        host.addView(sectionTitle(a, row.title));
        HorizontalScrollView scroller = rowScroller(a); LinearLayout line = new LinearLayout(a);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setClipChildren(false);
        for (int j = 0; j < row.items.size(); j++) line.addView(card(a, row.items.get(j), gen, shelf));
        scroller.addView(line); host.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Title line: a 4x18dp accent bar with an 8dp gap, then the label. It has no focusable child,
     * so collectRows never makes it a row.
     */
    private static View sectionTitle(MainActivity a, String text) {
        LinearLayout h = new LinearLayout(a);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, a.dp(14), 0, a.dp(4));
        View bar = new View(a);
        GradientDrawable slot = new GradientDrawable();
        slot.setColor(MainActivity.ACCENT); slot.setCornerRadius(a.dp(2));
        bar.setBackground(slot);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(a.dp(4), a.dp(18));
        bp.setMargins(0, 0, a.dp(8), 0);
        h.addView(bar, bp);
        TextView label = a.text(text, 20);
        label.setPadding(0, 0, 0, 0);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        h.addView(label);
        return h;
    }

    /**
     * Shared row scroller for posters and channels. clipToPadding(false) lets cards draw into the
     * padding. A 168dp card at 1.06x grows about 10dp wide, roughly 5dp per side, which the 28dp
     * right padding and 8/12dp vertical padding absorb.
     */
    private static HorizontalScrollView rowScroller(MainActivity a) {
        HorizontalScrollView s = new HorizontalScrollView(a);
        s.setHorizontalScrollBarEnabled(false);
        s.setFocusable(false);
        s.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        s.setClipToPadding(false);
        // Focus scale 1.06x needs horizontal apron or edge cards clip against content bounds.
        s.setClipChildren(false);
        s.setPadding(a.dp(2), a.dp(8), a.dp(28), a.dp(12));
        return s;
    }

    /**
     * Poster card: a 236dp frame with the image over a one-character fallback, an optional score
     * badge, a two-line title and a meta line. Clicking opens the item. Focus scales the card
     * 1.06x in 120ms, lifts it 12dp in Z and draws a 3dp white rounded stroke as the foreground.
     */
    private static View card(final MainActivity a, final CmsCatalog.Item item, final long gen, final int shelf) {
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        // Let the focus scale grow past the card bounds.
        box.setClipChildren(false);
        box.setFocusable(true); box.setFocusableInTouchMode(true); box.setClickable(true);
        box.setContentDescription(item.name);
        final FrameLayout poster = new FrameLayout(a);
        GradientDrawable art = new GradientDrawable(); art.setColor(0xff1a2333); art.setCornerRadius(a.dp(10));
        poster.setBackground(art);
        poster.setClipToOutline(true);
        final ImageView image = new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Uses the first UTF-16 unit of the name, or a fixed placeholder when the name is empty,
        // as the letter shown until an image is set.
        TextView fallback = a.text(item.name.isEmpty() ? "\u7247" : item.name.substring(0, 1), 28);
        fallback.setTextColor(0x66ffffff); fallback.setGravity(Gravity.CENTER);
        poster.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The image sits above the fallback; while it has no bitmap it draws nothing, so the
        // fallback letter shows through.
        image.bringToFront();
        if (item.scored()) {
            // Locale.US keeps a dot decimal separator on every device; a score of 7.56 shows as
            // "7.6".
            TextView score = a.text(String.format(Locale.US, "%.1f", item.score), 13);
            score.setTextColor(0xff1a1204); score.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            GradientDrawable b = new GradientDrawable(); b.setColor(MainActivity.ACCENT); b.setCornerRadius(a.dp(8));
            score.setBackground(b); score.setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            bp.setMargins(a.dp(8), a.dp(8), 0, 0); poster.addView(score, bp);
        }
        box.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(236)));
        TextView title = a.text(item.name, 15);
        // Min and max of 2 lines keeps every card the same height, so cards in a row line up
        // whatever the title length.
        title.setMaxLines(2); title.setMinLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(a.dp(2), a.dp(6), a.dp(2), 0); box.addView(title);
        // Shows area and source name when area is set, otherwise the source name alone.
        TextView meta = a.text(item.area == null || item.area.isEmpty() ? item.sourceName : item.area + " \u00b7 " + item.sourceName, 12);
        meta.setTextColor(0xff9aa6b8); meta.setMaxLines(1); meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setPadding(a.dp(2), 0, a.dp(2), 0); box.addView(meta);
        final GradientDrawable focus = new GradientDrawable(); focus.setColor(0x00000000);
        focus.setCornerRadius(a.dp(12)); focus.setStroke(a.dp(3), 0xffffffff);
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean on) {
                view.animate().scaleX(on ? 1.06f : 1f).scaleY(on ? 1.06f : 1f).setDuration(120).start();
                view.setTranslationZ(on ? a.dp(12) : 0);
                view.setForeground(on ? focus : null);
            }
        });
        box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openItem(a, item); } });
        // Default 168dp-wide card with a 14dp right gap. addSportCard replaces these params with
        // its own 148x220dp ones.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(a.dp(168), ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, a.dp(4), a.dp(14), a.dp(4)); box.setLayoutParams(p);
        // Passes the captured generations along with the target view.
        a.loadPoster(item.pic, image, gen, shelf);
        return box;
    }

    /**
     * Live channel tile, 280x132dp, with the channel name and an optional group line. Clicking
     * sets directLive and liveMode, zeroes resumeAt and plays the channel URL. Focus uses a 1.05x
     * scale and a 10dp lift, slightly less than poster cards.
     */
    private static View channelCard(final MainActivity a, final LiveGuide.Channel channel) {
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14));
        box.setFocusable(true); box.setFocusableInTouchMode(true); box.setClickable(true);
        box.setContentDescription(channel.name);
        final GradientDrawable face = new GradientDrawable();
        face.setColor(0xff1a2333); face.setCornerRadius(a.dp(12));
        box.setBackground(face);
        TextView name = a.text(channel.name, 18);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, 0, 0, 0);
        box.addView(name);
        if (channel.group != null && !channel.group.isEmpty()) {
            TextView group = a.text(channel.group, 13);
            group.setTextColor(0xff9aa6b8); group.setMaxLines(1); group.setPadding(0, a.dp(4), 0, 0);
            box.addView(group);
        }
        final GradientDrawable focus = new GradientDrawable(); focus.setColor(0x00000000);
        focus.setCornerRadius(a.dp(12)); focus.setStroke(a.dp(3), 0xffffffff);
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean on) {
                view.animate().scaleX(on ? 1.05f : 1f).scaleY(on ? 1.05f : 1f).setDuration(120).start();
                view.setTranslationZ(on ? a.dp(10) : 0);
                view.setForeground(on ? focus : null);
                // Re-applies the same rounded background drawable on every focus change.
                view.setBackground(face);
            }
        });
        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.directLive = true; a.liveMode = true; a.resumeAt = 0; a.play(channel.url, channel.name); }
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(a.dp(280), a.dp(132));
        p.setMargins(0, a.dp(4), a.dp(14), a.dp(4));
        box.setLayoutParams(p);
        return box;
    }

    /**
     * Builds a minimal detail object, {videoInfo: {title}, episodes}, from the item's play URL
     * field, which is the same shape the continue-watching entry reads back. With no episodes it
     * shows the caption and a search button and focuses that button. Otherwise it renders
     * episodes, puts the caption on top and adds a search button below.
     */
    public static void openItem(final MainActivity a, final CmsCatalog.Item item) {
        JSONArray list = CmsCatalog.episodes(item.playUrl);
        a.page(item.name); a.screen = "detail";
        try {
            JSONObject video = new JSONObject(); video.put("title", item.name);
            JSONObject detail = new JSONObject(); detail.put("videoInfo", video); detail.put("episodes", list);
            a.currentDetail = detail; a.episodes = list;
            if (list.length() == 0) {
                a.status.setText("\u8fd9\u4e2a\u6761\u76ee\u6ca1\u6709\u53ef\u64ad\u653e\u5730\u5740 \u00b7 \u641c\u7d22\u9700\u8981\u5df2\u914d\u7f6e\u7684 LibreTV");
                a.content.addView(a.text(caption(item), 16));
                a.addButton(a.content, "\u7528 LibreTV \u641c\u7d22\u300c" + item.name + "\u300d", new Runnable() {
                    public void run() { a.search(item.name); }
                });
                // The last child is the search button just added, so focus lands on the only
                // action on the page.
                if (a.content.getChildCount() > 0) a.content.getChildAt(a.content.getChildCount() - 1).requestFocus();
                return;
            }
            a.renderEpisodes();
            // Inserted at index 0 after renderEpisodes has filled content, so the caption sits
            // above the episode list.
            a.content.addView(a.text(caption(item), 15), 0);
            a.addButton(a.content, "\u7528 LibreTV \u641c\u7d22\u5176\u5b83\u6e90", new Runnable() {
                public void run() { a.search(item.name); }
            });
            a.status.setText(a.status.getText() + " \u00b7 " + item.sourceName + " \u00b7 \u8fd4\u56de\u4e0a\u4e00\u9875");
        } catch (Exception e) { a.toast("\u65e0\u6cd5\u6253\u5f00"); }
    }

    /**
     * Builds a " · "-separated line: the score to one decimal or a no-score label, then the hits
     * count only when above 0, then area, year and remarks when non-empty, and always the source
     * name last. Newlines in remarks become spaces so the text stays on one line.
     */
    static String caption(CmsCatalog.Item item) {
        StringBuilder text = new StringBuilder();
        text.append(item.scored() ? String.format(Locale.US, "%.1f \u5206", item.score) : "\u65e0\u8bc4\u5206");
        if (item.hits > 0) text.append(" \u00b7 \u70ed\u5ea6 ").append(item.hits);
        if (item.area != null && !item.area.isEmpty()) text.append(" \u00b7 ").append(item.area);
        if (item.year != null && !item.year.isEmpty()) text.append(" \u00b7 ").append(item.year);
        if (item.remarks != null && !item.remarks.isEmpty()) text.append(" \u00b7 ").append(item.remarks.replace('\n', ' '));
        text.append(" \u00b7 ").append(item.sourceName);
        return text.toString();
    }

    /**
     * Keeps items whose typeName CmsCatalog.kindOf maps to kind, in input order. It returns a new
     * list and leaves input unchanged.
     */
    static List<CmsCatalog.Item> keepKind(List<CmsCatalog.Item> input, String kind) {
        List<CmsCatalog.Item> out = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (kind.equals(CmsCatalog.kindOf(input.get(i).typeName))) out.add(input.get(i));
        return out;
    }

    /**
     * Fetches a source's category list (ac=list) through the cache. A leading U+FEFF byte-order
     * mark is stripped before parsing. A missing "class" array throws IOException, which every
     * caller treats as a failed source.
     */
    static JSONArray classes(String source) throws Exception {
        String body = cachedGet(query(source, "ac=list"));
        JSONArray classes = new JSONObject(body.startsWith("\ufeff") ? body.substring(1) : body).optJSONArray("class");
        if (classes == null) throw new IOException("\u6ca1\u6709\u5206\u7c7b");
        return classes;
    }

    /**
     * Serves a cached body only if it is younger than CACHE_MS and non-empty, so empty responses
     * are always fetched again. httpGet exceptions propagate before the put, so failures are never
     * cached.
     */
    static String cachedGet(String url) throws IOException {
        long now = System.currentTimeMillis();
        Hit old = CACHE.get(url); if (old != null && now - old.at < CACHE_MS && old.body != null && !old.body.isEmpty()) return old.body;
        String response = httpGet(url); CACHE.put(url, new Hit(response, now)); return response;
    }

    /**
     * GET with an 8s connect and 12s read timeout, following redirects. Any status of 400 or above
     * throws an IOException carrying the code. disconnect runs in finally on both success and
     * failure.
     */
    static String httpGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "MuziTV/0.10"); c.setRequestProperty("Accept", "application/json,text/plain,*/*");
            int code = c.getResponseCode(); if (code >= 400) throw new IOException("HTTP " + code); return MainActivity.read(c.getInputStream());
        } finally { c.disconnect(); }
    }

    /**
     * Adds a query string with the right separator: base "A" with "ac=list" gives "A?ac=list", and
     * "A?x=1" gives "A?x=1&ac=list".
     */
    static String query(String source, String query) { return source + (source.indexOf('?') >= 0 ? "&" : "?") + query; }

    // Adds the first Phoenix channel from the given playlist when the list has none.
    static List<LiveGuide.Channel> withPhoenix(List<LiveGuide.Channel> base, String m3u) {
        // Always returns a new list; a null base is treated as empty. If a name already contains
        // the marker, or m3u is null, the copy is returned unchanged. Otherwise only the first
        // recommended playlist entry containing the marker is appended.
        List<LiveGuide.Channel> out = new ArrayList<>();
        if (base != null) out.addAll(base);
        if (containsName(out, "\u51e4\u51f0") || m3u == null) return out;
        List<LiveGuide.Channel> extra = LiveGuide.recommend(LiveGuide.parseM3u(m3u));
        for (int i = 0; i < extra.size(); i++) {
            if (extra.get(i).name != null && extra.get(i).name.contains("\u51e4\u51f0")) { out.add(extra.get(i)); return out; }
        }
        return out;
    }

    /**
     * Substring test on channel names; null names are skipped and a null list counts as not
     * containing it.
     */
    private static boolean containsName(List<LiveGuide.Channel> list, String part) {
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++) if (list.get(i).name != null && list.get(i).name.contains(part)) return true;
        return false;
    }

    /**
     * Puts a page at index 0 of content, above firstRegion and anything else already there. It
     * reads the bundled curated playlist on the executor. Success hands off to showLivePicks,
     * which checks gen and screen itself; failure writes a.safe(e)'s text into the note, only if
     * the live screen is still current.
     */
    static void fillLive(final MainActivity a, final View firstRegion) {
        final long gen = a.loadGeneration;
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout picks = new LinearLayout(a);
        picks.setOrientation(LinearLayout.VERTICAL);
        picks.setClipChildren(false);
        page.addView(picks);
        final TextView note = a.text("\u6b63\u5728\u8bfb\u53d6\u9891\u9053\u2026", 15);
        page.addView(note);
        a.content.addView(page, 0);

        run(a, new Runnable() { public void run() {
            try {
                final List<LiveGuide.Channel> curated = LiveGuide.parseM3u(readAsset(a, "live-curated.m3u"));
                a.ui.post(new Runnable() { public void run() { showLivePicks(a, gen, picks, note, curated, firstRegion); } });
            } catch (final Exception e) {
                final String why = a.safe(e);
                a.ui.post(new Runnable() { public void run() {
                    if (gen != a.loadGeneration || !"live".equals(a.screen)) return;
                    note.setText("\u9891\u9053\u8868\u8bfb\u53d6\u5931\u8d25\uff1a" + why);
                } });
            }
        } });
    }

    /**
     * Reads a file bundled in the app's assets through the activity's AssetManager.
     */
    static String readAsset(MainActivity a, String name) throws IOException {
        return MainActivity.read(a.getAssets().open(name));
    }

    /**
     * Searches every source for two terms, keeping items CmsCatalog.biliTagged accepts. The rows
     * repaint after each source. Once the last source reports, the note switches to a result or
     * empty message and focus goes to the first card or the fallback, in both cases only if focus
     * is idle.
     */
    static void fillBili(final MainActivity a, final LinearLayout page, final View fallback) {
        final long gen = a.loadGeneration;
        page.addView(sectionTitle(a, "\u7247\u6e90\u540d\u79f0\u91cc\u5e26\u54d4\u54e9\u7684\u6761\u76ee"));
        final TextView note = a.text("\u6b63\u5728\u67e5\u627e\u2026 \u8fd9\u4e0d\u662f B\u7ad9 \u6392\u884c\u3002\u7ea2\u725b / \u66b4\u98ce / \u91cf\u5b50 / 360 / \u65e0\u5c3d / \u975e\u51e1\u6ca1\u6709\u54d4\u54e9\u5206\u7c7b\u3002", 15);
        page.addView(note);
        final LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        page.addView(rows);
        final List<CmsCatalog.Item> found = new ArrayList<>();
        final int[] left = {SOURCES.length};
        final List<String> failed = new ArrayList<>();
        for (int i = 0; i < SOURCES.length; i++) {
            final int index = i;
            run(a, new Runnable() { public void run() {
                final String name = SOURCES[index][1];
                String failure = null;
                final List<CmsCatalog.Item> hits = new ArrayList<>();
                String[] terms = {"\u54d4\u54e9", "bilibili"};
                int failures = 0;
                for (int term = 0; term < terms.length; term++) {
                    try {
                        String body = cachedGet(query(SOURCES[index][2],
                                "ac=videolist&wd=" + a.enc(terms[term]) + "&pg=1"));
                        List<CmsCatalog.Item> items = CmsCatalog.parse(body, SOURCES[index][0],
                                name, SOURCES[index][2]);
                        for (int j = 0; j < items.size(); j++) {
                            CmsCatalog.Item item = items.get(j);
                            if (CmsCatalog.biliTagged(item.name, item.typeName)) hits.add(item);
                        }
                    } catch (Exception e) { failures++; }
                }
                // A source is listed as failed only when it gave no hits and at least one of its
                // two searches threw.
                if (hits.isEmpty() && failures > 0) failure = name;
                final String err = failure;
                a.ui.post(new Runnable() { public void run() {
                    if (gen != a.loadGeneration || !"bili".equals(a.screen)) return;
                    if (err != null && !failed.contains(err)) failed.add(err);
                    found.addAll(hits);
                    left[0]--;
                    // Repaint as each source arrives; paintTagged skips a focused host.
                    paintTagged(a, rows, found, gen);
                    // Only the final source's callback goes past here; left[0] counts sources
                    // still outstanding.
                    if (left[0] > 0) return;
                    List<CmsCatalog.Row> merged = CmsCatalog.taggedRows(found);
                    // Focus moves only if nothing inside content holds it, so a user who has
                    // already moved to a card keeps their place.
                    if (merged.isEmpty()) { note.setText(emptyBili(failed)); focusIfIdle(a, fallback); }
                    else {
                        note.setText("\u8fd9\u4e9b\u6807\u9898\u7684\u540d\u5b57\u91cc\u5e26\u54d4\u54e9\u6216 bilibili\uff0c\u6309\u8bc4\u5206\u548c\u66f4\u65b0\u65f6\u95f4\u6392\u5217\u3002\u4e0d\u662f\u54d4\u54e9\u54d4\u54e9\u70ed\u699c\u3002\u8981\u770b B\u7ad9 \u8bf7\u7528\u4e0b\u9762\u7684\u5ba2\u6237\u7aef\u6216\u7535\u89c6\u6d4f\u89c8\u5668\u3002");
                        focusIfIdle(a, firstCard(rows));
                    }
                } });
            } });
        }
    }

    /**
     * Groups channels by group name, in first-seen order, with a default label for blank groups.
     * It builds one titled row per group, wires vertical focus and focuses the first card. Results
     * for an older load generation or another screen are ignored.
     */
    public static void showLivePicks(final MainActivity a, long gen, final LinearLayout picks,
                              final TextView note,
                              List<LiveGuide.Channel> rec, final View firstRegion) {
        // Guards against a late post after the user left the live screen or a newer load began.
        if (gen != a.loadGeneration || !"live".equals(a.screen)) return;
        picks.removeAllViews();
        if (rec.isEmpty()) { note.setText("\u9891\u9053\u8868\u662f\u7a7a\u7684\u3002"); return; }

        // Group channels by group name, in first-seen order.
        LinkedHashMap<String, List<LiveGuide.Channel>> byGroup = new LinkedHashMap<>();
        for (int i = 0; i < rec.size(); i++) {
            LiveGuide.Channel c = rec.get(i);
            String gname = c.group == null || c.group.isEmpty() ? "\u9891\u9053" : c.group;
            List<LiveGuide.Channel> chs = byGroup.get(gname);
            if (chs == null) { chs = new ArrayList<>(); byGroup.put(gname, chs); }
            chs.add(c);
        }

        View first = null;
        for (Map.Entry<String, List<LiveGuide.Channel>> group : byGroup.entrySet()) {
            picks.addView(sectionTitle(a, group.getKey()));
            HorizontalScrollView sc = rowScroller(a);
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setClipChildren(false);
            for (int j = 0; j < group.getValue().size(); j++) {
                View card = channelCard(a, group.getValue().get(j));
                if (first == null) first = card;
                row.addView(card);
            }
            sc.addView(row);
            picks.addView(sc, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        wireLive(picks, firstRegion);
        // The count shown is the size of one named group, or 0 when that group is absent.
        note.setText("\u5de6\u53f3\u9009\u9891\u9053\uff0c\u4e0a\u4e0b\u6362\u884c\u3002\u592e\u89c6\u548c\u536b\u89c6\u662f\u6d4b\u8fc7\u7684\u5730\u5740\u3002"
                + "\u6d77\u5916\u53ea\u7559\u4e86\u80fd\u6253\u5f00\u7684 "
                + (byGroup.containsKey("\u6d77\u5916") ? byGroup.get("\u6d77\u5916").size() : 0)
                + " \u4e2a\uff0c\u5b8c\u6574 iptv-org \u8868\u4e0d\u518d\u94fa\u5f00\u3002");
        // Do not steal focus once the user has moved.
        View cur = a.getCurrentFocus();
        // Takes focus only when nothing is focused or focus still sits on firstRegion, the view
        // the screen opened with.
        if (first != null && (cur == null || cur == firstRegion)) first.requestFocus();
    }

    // 左右上下: every row's cell finds the cell above/below it, clamped.
    private static void wireLive(View page, View keeper) {
        // Links every card to the card at the same column in the row above and below, clamped to
        // that row's last index. Down from the last row goes to keeper. For example, column 4 over
        // a 2-card row goes down to index min(4, 1) = 1.
        ArrayList<List<View>> rows = new ArrayList<>();
        collectRows(page, rows);
        for (int r = 0; r < rows.size(); r++) {
            List<View> row = rows.get(r);
            List<View> up = r > 0 ? rows.get(r - 1) : null;
            List<View> down = r + 1 < rows.size() ? rows.get(r + 1) : null;
            for (int c = 0; c < row.size(); c++) {
                View v = row.get(c);
                View u = up == null ? null : up.get(Math.min(c, up.size() - 1));
                final View d = down == null ? keeper : down.get(Math.min(c, down.size() - 1));
                bindVertical(v, u, d);
            }
        }
        // Up from the keeper goes to the first card of the last row.
        if (keeper != null && !rows.isEmpty()) {
            View bottomLeft = rows.get(rows.size() - 1).get(0);
            bindVertical(keeper, bottomLeft, null);
        }
    }

    /**
     * Gives views without an id a generated one, then sets the nextFocus ids. A key listener also
     * moves focus directly on DPAD key-down. It returns requestFocus's result, so if the target
     * refuses focus the key falls through to default handling.
     */
    private static void bindVertical(final View v, final View up, final View down) {
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        if (up != null) { if (up.getId() == View.NO_ID) up.setId(View.generateViewId()); v.setNextFocusUpId(up.getId()); }
        if (down != null) { if (down.getId() == View.NO_ID) down.setId(View.generateViewId()); v.setNextFocusDownId(down.getId()); }
        // setOnKeyListener keeps one listener per view, so calling this again for the same view
        // replaces the earlier binding.
        v.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int code, KeyEvent e) {
                if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (code == KeyEvent.KEYCODE_DPAD_DOWN && down != null) return down.requestFocus();
                if (code == KeyEvent.KEYCODE_DPAD_UP && up != null) return up.requestFocus();
                return false;
            }
        });
    }

    /**
     * Executes on the activity's cms executor. A rejected task is dropped without notice, and
     * nothing is posted back for it.
     */
    private static void run(MainActivity a, Runnable r) { try { a.cms.execute(r); } catch (RejectedExecutionException ignored) {} }
    /**
     * True when the activity's load generation changed, a newer tab or chip load started, or the
     * named screen is no longer current; any of these makes a posted result outdated.
     */
    private static boolean stale(MainActivity a, long gen, int shelf, String screen) {
        return gen != a.loadGeneration || shelf != a.shelfGeneration || !screen.equals(a.screen);
    }
    /**
     * Walks child's parent chain; a view counts as hosted in itself, and a null child is never
     * hosted.
     */
    private static boolean hosted(View child, View parent) {
        View v = child;
        while (v != null) {
            if (v == parent) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }
    private static void focusIfIdle(MainActivity a, View v) {
        // Only take focus when nothing inside the content area holds it.
        if (v == null || !v.isFocusable()) return;
        // Focus outside content, such as on the top-bar icons, does not count as busy, so v can
        // still take it.
        View cur = a.getCurrentFocus();
        if (cur == null || !hosted(cur, a.content)) v.requestFocus();
    }
    /**
     * Depth-first pre-order search; returns vg itself when it is focusable.
     */
    private static View firstCard(ViewGroup vg) { return firstFocusable(vg); }

    // Rebuild d-pad neighbor links inside partially repainted poster hosts.
    private static void wireFocus(View root) {
        // Rebuilds up/down ids for every row under root. Unlike wireLive, the top row's up and the
        // bottom row's down are reset to NO_ID so default search takes over, and no key listeners
        // are set. Ids left pointing at removed views are overwritten.
        if (root == null) return;
        ArrayList<List<View>> rows = new ArrayList<>();
        collectRows(root, rows);
        for (int r = 0; r < rows.size(); r++) {
            List<View> row = rows.get(r);
            for (int c = 0; c < row.size(); c++) {
                View v = row.get(c);
                if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
                if (r > 0) {
                    List<View> up = rows.get(r - 1);
                    // Clamps to the row above: column 6 over a 3-card row points at index 2.
                    v.setNextFocusUpId(up.get(Math.min(c, up.size() - 1)).getId());
                } else v.setNextFocusUpId(View.NO_ID);
                if (r + 1 < rows.size()) {
                    List<View> down = rows.get(r + 1);
                    v.setNextFocusDownId(down.get(Math.min(c, down.size() - 1)).getId());
                } else v.setNextFocusDownId(View.NO_ID);
            }
        }
    }

    // Each horizontal scroller forms one row of focusable cards.
    private static void collectRows(View root, List<List<View>> rows) {
        // Depth-first walk that turns each HorizontalScrollView into one row of the focusable
        // children of its first child, in layout order. The walk does not descend further into a
        // scroller, and rows without focusable children are skipped. The top-to-bottom order of
        // vertical columns becomes the row order.
        if (root instanceof HorizontalScrollView) {
            HorizontalScrollView s = (HorizontalScrollView) root;
            if (s.getChildCount() == 0) return;
            View v = s.getChildAt(0);
            if (v instanceof ViewGroup) {
                ViewGroup lane = (ViewGroup) v;
                ArrayList<View> cards = new ArrayList<>();
                for (int i = 0; i < lane.getChildCount(); i++) {
                    View child = lane.getChildAt(i);
                    if (child.isFocusable()) cards.add(child);
                }
                if (!cards.isEmpty()) rows.add(cards);
            }
            return;
        }
        if (!(root instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) root;
        for (int i = 0; i < vg.getChildCount(); i++) collectRows(vg.getChildAt(i), rows);
    }

    /**
     * Pre-order search returning the first view whose isFocusable() is true, or null when none
     * exists.
     */
    private static View firstFocusable(View root) {
        if (root.isFocusable()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) { View hit = firstFocusable(vg.getChildAt(i)); if (hit != null) return hit; }
        }
        return null;
    }

    /**
     * Vertical LinearLayout with default params, used as a host for rows.
     */
    private static LinearLayout column(MainActivity a) { LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL); return v; }
    /**
     * Counts items whose scored() is true; the status messages use it to tell whether ratings
     * exist.
     */
    private static int scored(List<CmsCatalog.Item> items) { int n = 0; for (int i = 0; i < items.size(); i++) if (items.get(i).scored()) n++; return n; }
    /**
     * Progress text listing every source's display name with a separator between them, built from
     * SOURCES at call time.
     */
    private static String loadingText() {
        StringBuilder s = new StringBuilder("\u6b63\u5728\u8bfb\u53d6");
        for (int i = 0; i < SOURCES.length; i++) { if (i > 0) s.append("\u3001"); s.append(SOURCES[i][1]); }
        return s.append("\u7684\u6700\u8fd1\u4e00\u9875\u2026").toString();
    }
    /**
     * While sources are outstanding, returns a short progress line. After that it composes the
     * count or empty message, a note chosen by whether any item is scored, the failed sources and
     * a hint, which is a navigation hint or a retry hint depending on count.
     */
    private static String homeStatus(int count, int scoredCount, List<String> failed, int left) {
        if (left > 0) return "\u5df2\u6574\u7406 " + count + " \u90e8 \u00b7 \u8fd8\u5728\u8bfb\u53d6\u5176\u5b83\u6e90";
        StringBuilder s = new StringBuilder();
        if (count == 0) s.append("\u8fd9\u4e00\u9875\u6ca1\u6709\u8fd4\u56de\u8282\u76ee"); else s.append("\u5df2\u6574\u7406 ").append(count).append(" \u90e8");
        if (count > 0 && scoredCount == 0) s.append(" \u00b7 \u8fd9\u4e9b\u6e90\u5927\u591a\u6ca1\u6709\u8bc4\u5206\uff0c\u5df2\u6309\u66f4\u65b0\u65f6\u95f4\u6392\u5217");
        else if (count > 0) s.append(" \u00b7 \u9ad8\u5206\u53ea\u542b\u6709\u8bc4\u5206\u7684\u6761\u76ee");
        appendFailed(s, failed);
        if (count > 0) s.append(" \u00b7 \u65b9\u5411\u952e\u9009\u62e9\uff0c\u786e\u8ba4\u64ad\u653e"); else s.append(" \u00b7 \u53ef\u70b9\u91cd\u8bd5\uff0c\u6216\u7528\u5de6\u4e0a\u89d2\u641c\u7d22");
        return s.toString();
    }
    /**
     * Same shape as homeStatus, prefixed with the category title; only the no-score case adds an
     * extra note.
     */
    private static String categoryStatus(String title, int count, List<String> failed, int left, int scoredCount) {
        if (left > 0) return title + " \u5df2\u6574\u7406 " + count + " \u90e8 \u00b7 \u8fd8\u5728\u8bfb\u53d6\u5176\u5b83\u6e90";
        StringBuilder s = new StringBuilder();
        if (count == 0) s.append(title).append(" \u6ca1\u6709\u8fd4\u56de\u8282\u76ee"); else s.append(title).append(" \u5df2\u6574\u7406 ").append(count).append(" \u90e8");
        if (count > 0 && scoredCount == 0) s.append(" \u00b7 \u8fd9\u4e00\u9875\u6ca1\u6709\u8bc4\u5206\uff0c\u5df2\u6309\u66f4\u65b0\u65f6\u95f4\u5206\u6210\u56fd\u5185 / \u56fd\u5916");
        appendFailed(s, failed);
        if (count > 0) s.append(" \u00b7 \u65b9\u5411\u952e\u9009\u62e9\uff0c\u786e\u8ba4\u64ad\u653e"); else s.append(" \u00b7 \u53ef\u70b9\u91cd\u8bd5\uff0c\u6216\u7528\u5de6\u4e0a\u89d2\u641c\u7d22");
        return s.toString();
    }
    /**
     * Appends a label and the failed names with a separator between each; nothing is added for a
     * null or empty list.
     */
    private static void appendFailed(StringBuilder s, List<String> failed) {
        if (failed == null || failed.isEmpty()) return;
        s.append(" \u00b7 \u672a\u54cd\u5e94\uff1a");
        for (int i = 0; i < failed.size(); i++) { if (i > 0) s.append("\u3001"); s.append(failed.get(i)); }
    }
    /**
     * Fixed empty-result text for the tagged page, followed by any failed sources.
     */
    private static String emptyBili(List<String> failed) {
        StringBuilder s = new StringBuilder("\u8fd9\u51e0\u4e2a\u7247\u6e90\u6ca1\u6709\u54d4\u54e9\u5206\u7c7b\uff0c\u6309\u540d\u79f0\u4e5f\u6ca1\u641c\u5230\u5e26\u300c\u54d4\u54e9\u300d\u6216 bilibili \u7684\u6761\u76ee\u3002\u4e0b\u9762\u4ecd\u53ef\u6253\u5f00\u4e91\u89c6\u542c\u5c0f\u7535\u89c6\u6216\u7535\u89c6\u6d4f\u89c8\u5668\u3002\u5e94\u7528\u5185\u7f51\u9875\u5728 Android 6 \u4e0a\u901a\u5e38\u4e0d\u80fd\u64ad\u653e\u3002");
        appendFailed(s, failed);
        return s.toString();
    }

    /**
     * Sports tab: a row of chip buttons above a host for results. selected[0] tracks the chosen
     * chip; a null initial falls back to SPORTS_DEFAULT. Every chip click highlights itself and
     * reruns fetchSports into the same host.
     */
    private static void loadSports(final MainActivity a, final long gen, final int shelf, final String initial) {
        final LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        a.posters.addView(row);
        final LinearLayout host = new LinearLayout(a);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setClipChildren(false);
        a.posters.addView(host);
        final String[] selected = {initial == null ? SPORTS_DEFAULT : initial};
        for (int i = 0; i < SPORTS_CHIPS.length; i++) {
            final String chip = SPORTS_CHIPS[i];
            Button b = a.button(chip, new Runnable() { public void run() {
                selected[0] = chip; markSportChips(row, chip);
                fetchSports(a, gen, shelf, host, chip);
            } });
            b.setTextSize(14); b.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(44));
            lp.setMargins(a.dp(4), a.dp(8), a.dp(4), a.dp(8));
            row.addView(b, lp);
        }
        markSportChips(row, selected[0]);
        fetchSports(a, gen, shelf, host, selected[0]);
    }

    /**
     * Highlights the button whose text equals chip; non-Button children are skipped.
     */
    private static void markSportChips(LinearLayout row, String chip) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Button) {
                Button b = (Button) row.getChildAt(i);
                b.setTextColor(chip.equals(String.valueOf(b.getText())) ? MainActivity.ACCENT : 0xffffffff);
            }
        }
    }

    /**
     * Clears host and adds a note and a columns holder. Every source in sportsSourceOrder runs
     * each query for the chip and keeps items keepSportItem accepts. When the last source reports,
     * it dedupes, ranks with rankSports and shows at most 24 cards. Each call owns its own found,
     * left and columns, so results from an earlier chip land in views already removed from host.
     */
    private static void fetchSports(final MainActivity a, final long gen, final int shelf,
                                    final LinearLayout host, final String chip) {
        host.removeAllViews();
        final TextView note = a.text("\u6b63\u5728\u68c0\u7d22\u300c" + chip + "\u300d\u2026 \u65af\u8bfa\u514b"
                + "\u4f18\u5148\u91cf\u5b50/\u66b4\u98ce\uff08\u65b0\u8d5b\u5b63\u5217\u8868\uff09\uff0c\u5e74\u4efd\u770b\u6807\u9898\u4e0e vod_year\u3002", 15);
        host.addView(note);
        final LinearLayout columns = new LinearLayout(a);
        columns.setOrientation(LinearLayout.VERTICAL); columns.setClipChildren(false);
        host.addView(columns);
        final List<CmsCatalog.Item> found = new ArrayList<>();
        final int[] left = {SOURCES.length};
        final List<String> failed = new ArrayList<>();
        final String[] queries = sportQueries(chip);
        final int[] order = sportsSourceOrder(chip);
        // order always has SOURCES.length entries, so this matches the initial value; it is
        // reassigned from the array actually iterated.
        left[0] = order.length;
        for (int k = 0; k < order.length; k++) {
            final int index = order[k];
            run(a, new Runnable() { public void run() {
                final String name = SOURCES[index][1];
                String failure = null;
                final List<CmsCatalog.Item> hits = new ArrayList<>();
                int failures = 0;
                for (int q = 0; q < queries.length; q++) {
                    try {
                        String body = cachedGet(query(SOURCES[index][2],
                                "ac=videolist&wd=" + a.enc(queries[q]) + "&pg=1"));
                        List<CmsCatalog.Item> items = CmsCatalog.parse(body, SOURCES[index][0], name, SOURCES[index][2]);
                        for (int i = 0; i < items.size(); i++)
                            if (keepSportItem(items.get(i), chip)) hits.add(items.get(i));
                    } catch (Exception e) { failures++; }
                }
                // A source is listed as failed only when it produced no hits and at least one
                // query threw.
                if (hits.isEmpty() && failures > 0) failure = name;
                final String err = failure;
                a.ui.post(new Runnable() { public void run() {
                    if (gen != a.loadGeneration || shelf != a.shelfGeneration) return;
                    if (err != null && !failed.contains(err)) failed.add(err);
                    found.addAll(hits); left[0]--;
                    // Nothing is drawn until every source has reported; this callback only
                    // accumulates results.
                    if (left[0] > 0) return;
                    List<CmsCatalog.Item> merged = rankSports(CmsCatalog.dedupe(found), chip);
                    columns.removeAllViews();
                    if (merged.isEmpty()) {
                        note.setText("\u6ca1\u6709\u627e\u5230\u53ef\u64ad\u7684\u300c" + chip
                                + "\u300d\u3002\u65af\u8bfa\u514b\u6e90\u7ad9\u591a\u4e3a 2023\u20132024 \u65e7\u8d5b\uff1b\u82e5\u6ca1\u6709 2025\u20132026 \u4e0d\u4f1a\u4f2a\u9020\u5e74\u4efd\u3002"
                                + (failed.isEmpty() ? "" : " \u5931\u8d25\u6e90\uff1a" + failed));
                        a.status.setText("\u4f53\u80b2 \u00b7 \u65e0\u7ed3\u679c"); return;
                    }
                    // Buckets by titleYear: 2026 or later, exactly 2025, and everything else,
                    // including unknown years that return 0.
                    int recent = 0, lastYear = 0, old = 0;
                    for (CmsCatalog.Item it : merged) {
                        int y = titleYear(it);
                        if (y >= 2026) recent++;
                        else if (y >= 2025) lastYear++;
                        else old++;
                    }
                    note.setText("\u5171 " + merged.size() + " \u6761\uff08\u6807\u9898\u5e74 2026:" + recent
                            + " / 2025:" + lastYear + " / \u66f4\u65e9\u6216\u672a\u77e5:" + old + "\uff09\u3002\u6309\u5e74\u4efd\u4f18\u5148\u518d\u6309"
                            + "\u66f4\u65b0\u65f6\u95f4\u3002\u65af\u8bfa\u514b\u4e5f\u4f1a\u641c\u300c\u53f0\u7403\u300d\u3002"
                            + (failed.isEmpty() ? "" : " \u5931\u8d25\uff1a" + failed));
                    a.status.setText("\u4f53\u80b2 \u00b7 " + chip + " \u00b7 " + merged.size());
                    LinearLayout lane = new LinearLayout(a); lane.setOrientation(LinearLayout.HORIZONTAL);
                    lane.setClipChildren(false);
                    HorizontalScrollView sc = new HorizontalScrollView(a);
                    sc.setHorizontalScrollBarEnabled(false); sc.addView(lane);
                    columns.addView(a.text(chip + " \u00b7 \u6700\u65b0\u4f18\u5148", 18)); columns.addView(sc);
                    // Caps the lane at 24 cards; for 30 ranked items, only the first 24 by
                    // rankSports order appear.
                    int limit = Math.min(merged.size(), 24);
                    for (int i = 0; i < limit; i++) addSportCard(a, lane, merged.get(i), gen);
                } });
            } });
        }
    }

    // Search terms per chip; snooker and billiards also search each other.
    private static String[] sportQueries(String chip) {
        // The two paired chips each search their own term first and then the other's; rankSports
        // reorders the results afterwards, so query order only affects which URLs are fetched.
        if ("\u65af\u8bfa\u514b".equals(chip)) return new String[] {"\u65af\u8bfa\u514b", "\u53f0\u7403"};
        if ("\u53f0\u7403".equals(chip)) return new String[] {"\u53f0\u7403", "\u65af\u8bfa\u514b"};
        // This chip alone expands to five related search terms, costing five requests per source.
        if ("\u7fbd\u6bdb\u7403".equals(chip)) {
            return new String[] {"\u7fbd\u6bdb\u7403", "\u7fbd\u6bdb\u7403\u516c\u5f00\u8d5b", "\u7fbd\u8054", "\u82cf\u8fea\u66fc\u676f", "\u5c24\u4f2f\u676f"};
        }
        return new String[] {chip};
    }

    // Preferred source order per chip; sources not listed follow in table order.
    private static int[] sportsSourceOrder(String chip) {
        // The want lists name source keys in the preferred order for each chip group; keys absent
        // from SOURCES are skipped.
        String[] want;
        if ("\u65af\u8bfa\u514b".equals(chip) || "\u53f0\u7403".equals(chip)) {
            want = new String[] {"lz", "bf", "360", "wj", "hn", "ff"};
        } else if ("\u7fbd\u6bdb\u7403".equals(chip)) {
            want = new String[] {"lz", "bf", "wj", "hn", "360", "ff"};
        } else if ("\u8db3\u7403".equals(chip) || "\u7bee\u7403".equals(chip)) {
            want = new String[] {"hn", "lz", "bf", "360", "wj", "ff"};
        } else {
            want = new String[] {"lz", "bf", "hn", "360", "wj", "ff"};
        }
        // Builds a permutation of SOURCES indices: first the sources whose key appears in want, in
        // want order, then every unused index in table order. With SOURCES {lz, ms}, every chip
        // gives {0, 1}, because lz is the only listed key present and ms is appended.
        int[] out = new int[SOURCES.length];
        boolean[] used = new boolean[SOURCES.length];
        int pos = 0;
        for (String key : want) {
            for (int i = 0; i < SOURCES.length; i++) {
                if (!used[i] && key.equals(SOURCES[i][0])) {
                    out[pos++] = i;
                    used[i] = true;
                }
            }
        }
        for (int i = 0; i < SOURCES.length; i++) if (!used[i]) out[pos++] = i;
        return out;
    }

    // Drop anime and cartoon hits; keep items whose title or type matches the chip.
    private static boolean keepSportItem(CmsCatalog.Item it, String chip) {
        // Rejects null items, animation types and two name markers first, whatever the chip. The
        // paired chips accept either term in name or type, or the general sports type marker. The
        // five-term chip adds its own name and type exclusions before matching its tokens. Any
        // other chip needs its text in name or type, or the sports type marker.
        if (it == null || it.name == null) return false;
        String n = it.name;
        String t = it.typeName == null ? "" : it.typeName;
        if (t.contains("\u52a8\u6f2b") || t.contains("\u52a8\u753b")) return false;
        if (n.contains("\u5c11\u5e74") || n.contains("\u52a8\u6f2b")) return false;
        if ("\u65af\u8bfa\u514b".equals(chip) || "\u53f0\u7403".equals(chip)) {
            return (n.contains("\u65af\u8bfa\u514b") || n.contains("\u53f0\u7403")
                    || t.contains("\u53f0\u7403") || t.contains("\u65af\u8bfa\u514b") || t.contains("\u4f53\u80b2"));
        }
        if ("\u7fbd\u6bdb\u7403".equals(chip)) {
            if (n.contains("\u6a2a\u626b\u7fbd\u6bdb\u7403\u573a") || n.contains("\u8001\u7238")) return false;
            if (t.contains("\u5267") || t.contains("\u7535\u5f71")) return false;
            return n.contains("\u7fbd\u6bdb\u7403") || n.contains("\u7fbd\u8054")
                    || n.contains("\u82cf\u8fea\u66fc") || n.contains("\u5c24\u4f2f")
                    || n.contains("\u6c64\u59c6\u65af")
                    || t.contains("\u7fbd\u6bdb\u7403") || t.contains("\u4f53\u80b2");
        }
        // The general sports type marker admits items whose title omits the chip text.
        return n.contains(chip) || t.contains(chip) || t.contains("\u4f53\u80b2");
    }

    /**
     * Returns the largest year found. It starts with the first four characters of the year field,
     * then checks every 2000–2039 number in the name. For example, year "2023" with "2025" in the
     * name gives 2025. A non-numeric year field and a name without a match give 0.
     */
    private static int titleYear(CmsCatalog.Item it) {
        int y = 0;
        if (it.year != null) {
            try {
                String trimmed = it.year.trim();
                if (trimmed.length() >= 4) y = Integer.parseInt(trimmed.substring(0, 4));
            } catch (Exception ignored) {}
        }
        if (it.name != null) {
            // The pattern allows only 2000 through 2039; other four-digit numbers in a title are
            // ignored.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(20[0-3][0-9])").matcher(it.name);
            while (m.find()) {
                try {
                    int y2 = Integer.parseInt(m.group(1));
                    if (y2 > y) y = y2;
                } catch (Exception ignored) {}
            }
        }
        return y;
    }

    /**
     * Tie-break order used by rankSports: lz, then bf, then 360 and wj equal, then hn, then any
     * other key at 4.
     */
    private static int sportSourcePriority(String key) {
        if ("lz".equals(key)) return 0;
        if ("bf".equals(key)) return 1;
        if ("360".equals(key) || "wj".equals(key)) return 2;
        if ("hn".equals(key)) return 3;
        return 4;
    }

    // Newest title year first, then latest update, then preferred source.
    private static List<CmsCatalog.Item> rankSports(List<CmsCatalog.Item> input, final String chip) {
        // Sorts a copy. Band 3 is 2026 or later, 2 is 2025, 1 is 2024 and 0 is older or unknown.
        // Within a band, the higher year wins (2027 before 2026), then the larger updatedAt, then
        // the lower sportSourcePriority. For example, a 2025 item ranks above a 2023 item even
        // when the 2023 one was updated later. Collections.sort is stable, so full ties keep
        // dedupe order.
        List<CmsCatalog.Item> out = new ArrayList<>(input);
        Collections.sort(out, new Comparator<CmsCatalog.Item>() {
            public int compare(CmsCatalog.Item a, CmsCatalog.Item b) {
                int ya = titleYear(a), yb = titleYear(b);
                int ra = ya >= 2026 ? 3 : ya >= 2025 ? 2 : ya >= 2024 ? 1 : 0;
                int rb = yb >= 2026 ? 3 : yb >= 2025 ? 2 : yb >= 2024 ? 1 : 0;
                if (ra != rb) return rb - ra;
                if (ya != yb) return yb - ya;
                if (a.updatedAt != b.updatedAt) return a.updatedAt > b.updatedAt ? -1 : 1;
                int pa = sportSourcePriority(a.sourceKey), pb = sportSourcePriority(b.sourceKey);
                if (pa != pb) return pa - pb;
                return 0;
            }
        });
        return out;
    }
    /**
     * Builds a standard card and replaces its params with a smaller 148x220dp size and 6dp
     * margins; poster loading is tied to the current a.shelfGeneration.
     */
    private static void addSportCard(MainActivity a, LinearLayout lane, CmsCatalog.Item item, long gen) {
        View c = card(a, item, gen, a.shelfGeneration);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(148), a.dp(220));
        lp.setMargins(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
        lane.addView(c, lp);
    }
}
