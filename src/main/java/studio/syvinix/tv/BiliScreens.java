/*
 * Builds the Bilibili screen inside MainActivity and the in-app web page that it opens. show()
 * lists launch buttons for installed Bilibili clients, adds buttons that open the site in an
 * external browser or in a WebView, and adds a search row. openWeb() replaces the whole content
 * view with a toolbar and a WebView, and stores both in activity.biliBar and activity.biliWeb. It
 * also sets activity.screen to "biliweb", which is the flag onKey() and onBack() check before
 * handling any key. destroy() clears those two fields and tears down the WebView.
 */
package studio.syvinix.tv;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class BiliScreens {
    static final String HOME = "https://www.bilibili.com";
    static final String MOBILE = "https://m.bilibili.com";
    /**
     * Both search prefixes end in "keyword=", so search() only appends the encoded query.
     */
    static final String SEARCH = "https://search.bilibili.com/all?keyword=";
    static final String MSEARCH = "https://m.bilibili.com/search?keyword=";

    private BiliScreens() {}

    public static void show(final MainActivity activity) {
        activity.page("哔哩哔哩");
        // "bili" differs from "biliweb", so onKey and onBack return false while this list screen
        // is shown.
        activity.screen = "bili";

        // clientBox is added before any client buttons. addLaunch appends those buttons straight
        // to activity.content, so they land just after the box.
        LinearLayout clientBox = new LinearLayout(activity);
        clientBox.setOrientation(LinearLayout.VERTICAL);
        activity.content.addView(clientBox);
        // Taking the child count before addInstalled makes anchor the first client button it
        // appended, or null when no client was found.
        final int before = activity.content.getChildCount();
        int found = addInstalled(activity);
        final View anchor = activity.content.getChildCount() > before ? activity.content.getChildAt(before) : null;

        activity.addButton(activity.content, "电视浏览器打开 B站首页", new Runnable() {
            @Override
            public void run() {
                activity.openExternal(HOME);
            }
        });
        activity.addButton(activity.content, "应用内打开首页（经常不能播放）", new Runnable() {
            @Override
            public void run() {
                openWeb(activity, MOBILE);
            }
        });

        LinearLayout searchRow = new LinearLayout(activity);
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF9DA9BC);
        input.setHint("搜索 B站，例如 纪录片");
        searchRow.addView(input, new LinearLayout.LayoutParams(0, activity.dp(60), 1));
        searchRow.addView(activity.button("浏览器搜索", new Runnable() {
            @Override
            public void run() {
                search(activity, input, false);
            }
        }));
        searchRow.addView(activity.button("应用内搜索", new Runnable() {
            @Override
            public void run() {
                search(activity, input, true);
            }
        }));
        activity.content.addView(searchRow);

        activity.content.addView(activity.text(
                "Android 6 / 米家激光投影的系统网页组件太旧，应用内页面通常打不开视频。"
                        + "要看 B站，请安装「云视听小电视」，或用电视浏览器。"
                        + "应用内页面只适合试试能不能打开，菜单键可回到顶部按钮。",
                16));

        // Receives the box that sits above the client buttons, plus the first of those buttons (or
        // null).
        DiscoverScreens.fillBili(activity, clientBox, anchor);

        // found counts only buttons actually added, so a duplicate or non-launchable package never
        // raises it.
        activity.status.setText(found > 0
                ? "已发现 " + found + " 个 B站客户端 · 确认打开 · 返回上一页"
                : "未安装 B站客户端 · 可用电视浏览器打开网站");
    }

    /**
     * Stops any playing video first, then builds a full-screen page. Setting screen to "biliweb"
     * routes the Menu, Info and Back keys here through onKey and onBack.
     */
    public static void openWeb(final MainActivity activity, final String url) {
        activity.stopVideo();
        activity.screen = "biliweb";

        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(Color.BLACK);

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        toolbar.setBackgroundColor(0xFF101827);
        toolbar.addView(activity.button("返回", new Runnable() {
            @Override
            public void run() {
                show(activity);
            }
        }));
        toolbar.addView(activity.button("后退", new Runnable() {
            @Override
            public void run() {
                // The toolbar actions read activity.biliWeb when clicked rather than capturing the
                // local WebView. After destroy() sets the field to null, they do nothing.
                if (activity.biliWeb != null && activity.biliWeb.canGoBack()) {
                    activity.biliWeb.goBack();
                }
            }
        }));
        toolbar.addView(activity.button("前进", new Runnable() {
            @Override
            public void run() {
                if (activity.biliWeb != null && activity.biliWeb.canGoForward()) {
                    activity.biliWeb.goForward();
                }
            }
        }));
        toolbar.addView(activity.button("刷新", new Runnable() {
            @Override
            public void run() {
                if (activity.biliWeb != null) {
                    activity.biliWeb.reload();
                }
            }
        }));
        toolbar.addView(activity.button("电视浏览器", new Runnable() {
            @Override
            public void run() {
                // Uses the URL this page was opened with, not the page the WebView is currently
                // showing.
                activity.openExternal(url);
            }
        }));

        // 顶栏放进横向滚动容器，按钮多时可左右滚动。
        HorizontalScrollView toolbarScroll = new HorizontalScrollView(activity);
        toolbarScroll.setHorizontalScrollBarEnabled(false);
        // The scroll container itself takes no focus, so D-pad focus moves straight onto the
        // buttons inside it.
        toolbarScroll.setFocusable(false);
        toolbarScroll.addView(toolbar);
        // The label reads "opening" until the client callbacks below replace it with the page
        // title or an error.
        final TextView status = activity.text("正在打开…", 16);
        frame.addView(toolbarScroll);
        frame.addView(status);

        WebView web = new WebView(activity);
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets media start without a user gesture, since a remote-driven page may never receive a
        // touch.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are set per WebView, so this covers this page only.
        cookies.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String next) {
                if (next == null) {
                    return true;
                }
                if (next.startsWith("http://") || next.startsWith("https://")) {
                    return false;
                }
                if (next.startsWith("bilibili://")) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
                    } catch (Exception ignored) {
                        activity.toast("这个链接需要 B站客户端");
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String next) {
                String title = view.getTitle();
                // Falls back to the URL when the title is null or empty. String.valueOf turns a
                // null URL into the text "null".
                status.setText(title == null || title.length() == 0 ? String.valueOf(next) : title);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are shown, so a failed image or script request does not
                // overwrite the status of a page that loaded.
                if (request != null && request.isForMainFrame() && error != null) {
                    status.setText("打开失败：" + error.getDescription());
                }
            }
        });

        // A height of 0 with weight 1 makes the WebView fill whatever space the toolbar and status
        // line leave.
        frame.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The fields are set before the view goes live, so onKey and onBack can see the toolbar
        // and WebView as soon as keys arrive.
        activity.biliBar = toolbar;
        activity.biliWeb = web;
        activity.setContentView(frame);
        web.loadUrl(url);
        // Focuses the first toolbar button ("返回"), so the D-pad starts on the toolbar rather than
        // inside the page.
        toolbar.getChildAt(0).requestFocus();
    }

    /**
     * Handles keys only on the web page, and only when the toolbar has buttons. Menu or Info moves
     * focus to the first button and consumes the key, while every other key returns false and
     * passes on.
     */
    static boolean onKey(MainActivity activity, KeyEvent event) {
        if (!"biliweb".equals(activity.screen) || activity.biliBar == null || activity.biliBar.getChildCount() == 0) {
            return false;
        }
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_INFO) {
            activity.biliBar.getChildAt(0).requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Goes back in the WebView history while there is any; otherwise it rebuilds the list screen.
     * The key is always consumed on the web page.
     */
    static boolean onBack(MainActivity activity) {
        if (!"biliweb".equals(activity.screen)) {
            return false;
        }
        if (activity.biliWeb != null && activity.biliWeb.canGoBack()) {
            activity.biliWeb.goBack();
        } else {
            show(activity);
        }
        return true;
    }

    static void destroy(MainActivity activity) {
        // The fields are cleared first, so toolbar actions, onKey and onBack see null from here
        // on. A second call returns early.
        WebView web = activity.biliWeb;
        activity.biliWeb = null;
        activity.biliBar = null;
        if (web == null) {
            return;
        }
        // Stops loading and detaches the client before destroying the WebView, so no callback
        // touches the status label. The view is removed from its parent before destroy().
        web.stopLoading();
        web.setWebViewClient(null);
        ViewParent parent = web.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(web);
        }
        web.destroy();
    }

    /**
     * Trims the input, and an empty or all-space query only shows a toast. In-app search opens the
     * mobile search URL in the WebView, while the other path opens the desktop search URL
     * externally. For example, "纪录片" becomes SEARCH + enc("纪录片").
     */
    public static void search(MainActivity activity, EditText input, boolean inApp) {
        String query = input.getText().toString().trim();
        if (query.isEmpty()) {
            activity.toast("请输入关键词");
            return;
        }
        String url = (inApp ? MSEARCH : SEARCH) + activity.enc(query);
        if (inApp) {
            openWeb(activity, url);
        } else {
            activity.openExternal(url);
        }
    }

    /**
     * Adds the two preferred packages first, in listed order, so their buttons appear at the top.
     * It then scans leanback-launcher and normal-launcher activities for Bilibili-like apps. One
     * shared package set removes duplicates across all three passes, so an app found both ways
     * gets a single button. The method returns the number of buttons added.
     */
    private static int addInstalled(final MainActivity activity) {
        int count = 0;
        HashSet<String> packages = new HashSet<String>();
        final String[] preferred = new String[] {
                "com.xiaodianshi.tv.yst",
                "tv.danmaku.bili"
        };
        for (int i = 0; i < preferred.length; i++) {
            if (addLaunch(activity, preferred[i], null, packages)) {
                count++;
            }
        }
        String[] categories = new String[] {
                Intent.CATEGORY_LEANBACK_LAUNCHER,
                Intent.CATEGORY_LAUNCHER
        };
        for (int c = 0; c < categories.length; c++) {
            Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(categories[c]);
            List<ResolveInfo> infos = activity.getPackageManager()
                    .queryIntentActivities(probe, 0);
            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo info = infos.get(i);
                if (info.activityInfo == null) {
                    continue;
                }
                CharSequence raw = info.loadLabel(activity.getPackageManager());
                // A null label becomes "", so the match then rests on the package name alone.
                String label = raw == null ? "" : raw.toString();
                // A lowercased label plus package name catches "bilibili" in any letter case. The
                // two Chinese names are checked against the label as written.
                String probeText = (label + " " + info.activityInfo.packageName).toLowerCase(Locale.ROOT);
                if (!probeText.contains("bilibili")
                        && !label.contains("哔哩")
                        && !label.contains("云视听小电视")) {
                    continue;
                }
                if (addLaunch(activity, info.activityInfo.packageName, label, packages)) {
                    count++;
                }
            }
        }
        return count;
    }

    // 没有可启动 Activity 的包不列出，也不计数。
    private static boolean addLaunch(final MainActivity activity, final String pkg,
            String label, Set<String> packages) {
        Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        }
        // The launch-intent test runs before packages.add, so a package is recorded only once it
        // yields a button. When add returns false, the package already has a button and no second
        // one is made.
        if (intent == null || !packages.add(pkg)) {
            return false;
        }
        // The preferred list passes a null label, so its names come from labelOf. Scanned apps
        // reuse their resolved label unless it is blank.
        String name = label == null || label.trim().isEmpty() ? labelOf(activity, pkg) : label;
        activity.addButton(activity.content, "打开 " + name, new Runnable() {
            @Override
            public void run() {
                // The button launches by package name through activity.launch, not with the intent
                // resolved above.
                activity.launch(pkg);
            }
        });
        return true;
    }

    /**
     * Falls back to the package name when the lookup throws, for example when the package is not
     * installed, or when the label is empty.
     */
    private static String labelOf(MainActivity activity, String pkg) {
        try {
            CharSequence value = activity.getPackageManager().getApplicationLabel(
                    activity.getPackageManager().getApplicationInfo(pkg, 0));
            return value == null || value.length() == 0 ? pkg : value.toString();
        } catch (Exception ignored) {
            return pkg;
        }
    }
}
