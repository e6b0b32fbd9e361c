package com.soltarix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.ShopServer;

/**
 * The launcher: starts the app in its host the way a user does (see {@link AppHost}) and saves a
 * screenshot of the window once the splash is over. Start it with {@code mvn -q test -Dtest=Launch};
 * the default test run leaves it out, since surefire only picks up classes named like tests
 * (*Test, Test*, *Tests, *TestCase).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The shop and content servers (their stand-in, stubs/server) are up before the app starts. */
    @BeforeClass
    public static void servers() throws Exception {
        ShopServer.start();
    }

    @Test
    public void launch() throws Exception {
        AppHost host = AppHost.start();

        View window = host.activity.getWindow().getDecorView();
        // The decor view has to be laid out by now, because Bitmap.createBitmap throws for a width
        // or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The buildDir property chooses the folder, "target" by default. The path is made absolute
        // so the printed location works from any directory.
        File png = new File(System.getProperty("buildDir", "target"), "screenshot.png").getAbsoluteFile();
        // This creates the folder when it is missing, since FileOutputStream cannot create parent
        // folders.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the play screen: " + png);
    }
}
