package studio.syvinix.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on its Robolectric host against the stand-in (stubs/), as a user who has set a LibreTV
 * address, prints what the library home shows and saves a screenshot to target/start.png. Left out of `mvn test`;
 * run it with `mvn test -Dtest=Start`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        launch("{\"libretv\":\"https://libretv.example\"}");
        waitFor("the library to load", () -> !status().isEmpty() && !status().contains("读取"));
        run(3000);
        System.out.println("== " + texts().get(1) + " ==");
        System.out.println("status: " + status());
        for (String text : texts()) if (!text.isEmpty()) System.out.println("  " + text);
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
