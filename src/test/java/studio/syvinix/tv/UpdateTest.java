/*
 * Exercises self-update end to end against the served version files: the offer dialog, the
 * download, checks on the downloaded archive, the hand-over to the installer, and the home-key
 * service. autoChecked sets Updater's private static flag by reflection, so launch either shows
 * the start-up offer or skips it. archive must run before the offer is accepted, since it
 * registers what the package manager reports for the downloaded file.
 */
package studio.syvinix.tv;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Self-update from start and settings, the install provider, the home-key redirect. */
public class UpdateTest extends AppTest {
    static final String PKG = "studio.syvinix.tv";

    /**
     * false lets the next launch run the start-up check; true keeps it quiet so that settings can
     * drive the check.
     */
    static void autoChecked(boolean done) throws Exception {
        Field f = Updater.class.getDeclaredField("autoChecked");
        f.setAccessible(true);
        f.set(null, done);
    }

    AlertDialog offer(AlertDialog before) throws InterruptedException {
        // Dialogs are compared by identity, so passing null waits for any dialog and passing the
        // last one waits for a new one.
        waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    File updates() {
        return new File(a.getCacheDir(), "update");
    }

    /** The host's answer for the downloaded archive: this package at the given versionCode, same signatures. */
    void archive(int versionCode) throws Exception {
        PackageManager pm = a.getPackageManager();
        PackageInfo apk = new PackageInfo();
        apk.packageName = PKG;
        apk.versionCode = versionCode;
        apk.applicationInfo = new ApplicationInfo();
        apk.applicationInfo.minSdkVersion = 23;
        // Signatures are copied from the installed package, so only the version code can differ.
        apk.signatures = pm.getPackageInfo(PKG, PackageManager.GET_SIGNATURES).signatures;
        shadowOf(pm).setPackageArchiveInfo(new File(updates(), PKG + ".download.apk").getPath(), apk);
    }

    void checkAndUpdate(String versionFile, String toast) throws Exception {
        // The whole config file is replaced, keeping nothing but the updateUrl.
        Files.writeString(a.configFile().toPath(), "{\"updateUrl\":\"https://media-host.example/tv/" + versionFile + "\"}");
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        click("检查更新");
        offer(before).getButton(BUTTON_POSITIVE).performClick();
        waitFor(toast, () -> toast.equals(toast()));
        // list() gives null for a missing directory, so this requires the update folder to exist
        // and be empty after a failure.
        assertArrayEquals(new String[0], updates().list());
    }

    @Test
    public void startOffersUpdateAndHandsVerifiedApkToInstallerThroughProvider() throws Exception {
        autoChecked(false);
        launch("{}");
        AlertDialog d = offer(null);
        assertTrue(shadowOf(d).getTitle().toString().contains("有新版本"));
        assertTrue(shadowOf(d).getMessage().toString().contains("1.1.8"));
        archive(109);
        d.getButton(BUTTON_POSITIVE).performClick();
        waitFor("the installer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer gets a content URI from the app's provider, and the bytes behind it must
        // equal the served apk.
        assertEquals("content://studio.syvinix.tv.apk/studio.syvinix.tv.apk", i.getDataString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/media-host.example/tv/studio-1.1.8.apk")),
            a.getContentResolver().openInputStream(i.getData()).readAllBytes());
    }

    @Test
    public void wrongShaOrStaleArchiveFailsLeavingNoFileAndUpToDateCheckSaysSo() throws Exception {
        autoChecked(true);
        launch();
        a.showSettings();
        checkAndUpdate("version-badsha.json", "更新失败：校验失败");
        archive(108);
        // Version code 108 fails the check where 109 passed above.
        checkAndUpdate("version.json", "更新失败：安装包身份或版本不匹配");
        Files.writeString(a.configFile().toPath(), "{\"updateUrl\":\"" + CURRENT_VERSION + "\"}");
        click("检查更新");
        waitFor("up to date", () -> "当前已是最新版本".equals(toast()));
    }

    @Test
    public void homeKeyStartsMainActivityOtherReasonsDoNot() {
        Robolectric.buildService(HomeRedirectService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The same intent is reused, so each putExtra replaces the reason, and idle delivers the
        // broadcast before the check.
        app.sendBroadcast(close.putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(close.putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from the application context, not from an
        // activity.
        assertNotEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
