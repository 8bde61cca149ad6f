/*
 * Runs by hand rather than as a check. It starts the server through HomeStartTest, launches the
 * home screen, prints its tab names and draws the decor view into target/home.png. Native graphics
 * mode makes draw produce real pixels, and the qualifiers fix a 411 by 800 dp screen.
 */
package com.qualadex.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.qualadex.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher with the stand-in server, prints the home screen's tabs and
 * saves it as target/home.png: {@code mvn -B -o test -Dtest=StartApp}. Not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = HomeStartTest.startServer();
        try {
            Intent next = HomeStartTest.launch();
            // visible() attaches the window, so the decor view gets the non-zero size that
            // createBitmap needs.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
            // Lets pending main-thread work finish before the tabs are printed and the screen is
            // drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Home screen tabs: " + HomeStartTest.tabNames(home));
            View root = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // Quality is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // Stops the server even if the launch or the file write throws.
            server.stop();
        }
    }
}
