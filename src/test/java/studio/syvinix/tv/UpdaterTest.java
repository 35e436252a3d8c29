/*
 * Checks that Updater.versionUrl reads updateUrl from config.json in the files directory, trimming
 * it, and falls back to VERSION_URL when the file is missing, empty or malformed, or the value is
 * not http(s).
 */
package studio.syvinix.tv;

import static org.junit.Assert.*;

import android.app.Activity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Test
    public void versionUrlFallsBackUnlessConfigHoldsAnHttpUpdateUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File config = new File(activity.getFilesDir(), "config.json");
        // Deleting the file first makes the opening check cover a missing file.
        config.delete();
        assertEquals(Updater.VERSION_URL, Updater.versionUrl(activity));
        String[][] cases = {{"", Updater.VERSION_URL}, {"{bad", Updater.VERSION_URL},
            {"{\"updateUrl\":\"ftp://u.example/v.json\"}", Updater.VERSION_URL},
            {"{\"updateUrl\":\" https://u.example/v.json \"}", "https://u.example/v.json"},
            {"{\"updateUrl\":\"http://u.example/v.json\"}", "http://u.example/v.json"}};
        for (String[] c : cases) {
            Files.write(config.toPath(), c[0].getBytes(StandardCharsets.UTF_8));
            // The file content is the failure message, so a failure names its case.
            assertEquals(c[0], c[1], Updater.versionUrl(activity));
        }
    }
}
