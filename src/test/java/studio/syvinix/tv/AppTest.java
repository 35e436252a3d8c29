package studio.syvinix.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

/** Shared steps for the job tests: the stand-in, a launched MainActivity, waiting, finding and pressing. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String[][] FIRST_SOURCES = DiscoverScreens.SOURCES.clone();
    static final String CURRENT_VERSION = "https://media-host.example/tv/version-current.json";

    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void standIn() {
        StandIn.start();
        StandIn.clearOverrides();
        DiscoverScreens.SOURCES = FIRST_SOURCES.clone();
        DiscoverScreens.CACHE.clear();
        MultiSource.lines = new ArrayList<>();
        MultiSource.current = 0;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        StandIn.clearOverrides();
    }

    /** Writes config.json as the user would leave it, then starts the app as the launcher does. */
    MainActivity launch(String config) throws Exception {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config.json"))) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        return a;
    }

    /** Ranked pool and a configured LibreTV, no update offer: the app as it runs day to day. */
    MainActivity launch() throws Exception {
        MultiSource.applyRank();
        return launch("{\"libretv\":\"https://libretv.example\",\"updateUrl\":\"" + CURRENT_VERSION + "\"}");
    }

    /** Runs the main looper (advancing its clock) and lets the worker threads answer, until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what + "; status: " + (a == null || a.status == null ? "" : a.status.getText()));
    }

    /** Lets the app run for a while of its own clock. */
    void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    String status() {
        return a.status.getText().toString();
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Every text on screen, in tree order. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView())) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The first view whose text (or a card's name) contains the given part, or null. */
    View find(String part) {
        return find(part, false);
    }

    View find(String part, boolean clickable) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (clickable && !v.isClickable()) continue;
            CharSequence label = v instanceof TextView ? ((TextView) v).getText() : v.isFocusable() ? v.getContentDescription() : null;
            if (label != null && label.toString().contains(part)) return v;
        }
        return null;
    }

    View waitForView(String part) throws InterruptedException {
        waitFor("\"" + part + "\" on screen", () -> find(part) != null);
        return find(part);
    }

    /** Clicks the first button or card whose label contains the given part, once it is there. */
    void click(String part) throws InterruptedException {
        waitFor("\"" + part + "\" to click", () -> find(part, true) != null);
        find(part, true).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void press(int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
