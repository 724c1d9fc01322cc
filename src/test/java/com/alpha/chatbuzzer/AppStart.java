/*
 * Runs the app once against a local chat server to look at it, without asserting anything. It
 * starts the chat service and then creates the contact list. If that screen has already finished,
 * it builds the activity the screen started instead. After about a second of looper time it prints
 * the visible view tree of the shown screen and draws its decor view into a PNG.
 */
package com.alpha.chatbuzzer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the chat server stand-in and the app from its launcher
 * activity; prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        System.out.println("chat server stand-in: ws://127.0.0.1:" + server.wsPort()
                + "/ws/, http://127.0.0.1:" + server.httpPort());
        startChatService();
        // Only created, not resumed, so a finish() called in onCreate is visible through
        // isFinishing() below.
        Activity screen = Robolectric.buildActivity(CBContactList.class).create().get();
        if (screen.isFinishing())
            screen = follow(screen);
        // The condition never holds, so the main looper runs in 20 ms steps for the full 1000 ms
        // of real time, letting async work and layout settle.
        idleUntil(() -> false, 1000);
        View root = screen.getWindow().getDecorView().getRootView();
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.print(describe(root.findViewById(android.R.id.content), "  "));
        // The bitmap takes the root view's laid-out size, so the picture matches what was
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }
}
