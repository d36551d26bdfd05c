/*
 * Runs the app under Robolectric and reports what its last screen shows. Loading the Host runner
 * class starts StubServer and publishes its base URL as the milma.baseUrl system property. start()
 * then builds Start with the package's launch intent, lets the main looper run, and builds each
 * activity the current one started. It stops at the first pause in which no activity is started.
 * That last activity's view tree is printed by printTexts and, on x86_64, drawn into
 * target/start.png.
 */
package com.calrelia.milmaagents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric plays the host. It starts the stand-in server, launches the
 * package's launcher activity as Android would, follows the activities it starts, then prints the
 * texts on the last screen and saves a PNG of it (target/start.png; native graphics exist for
 * Linux x86_64 only, so elsewhere only the texts are printed).
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RunApp.Host.class)
public class RunApp {
    /**
     * True only on amd64 or x86_64 JVMs; it decides both the graphics mode and whether a picture
     * is saved.
     */
    static final boolean NATIVE = System.getProperty("os.arch").matches("amd64|x86_64");

    public static class Host extends RobolectricTestRunner {
        static {
            // These properties are set in a static block so they exist when the runner class
            // loads, before Robolectric sets up its environment. stub.port defaults to 0, which
            // lets the server pick a free port.
            if (NATIVE) System.setProperty("robolectric.graphicsMode", "NATIVE");
            StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
            System.setProperty("milma.baseUrl", server.baseUrl());
            System.out.println("Stand-in server: " + server.baseUrl());
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        // Creates PicassoProvider, so Picasso has a context when the activities load images.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Start.class, intent).setup().get();
        for (Intent next; ; ) {
            // Each pass runs 600 ms of main-looper time, then takes the next activity the current
            // one asked to start; null ends the chain.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        if (NATIVE) {
            // createBitmap rejects a zero width or height, so a root that was never laid out still
            // gives a 1x1 picture.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        } else {
            System.out.println("No picture: native graphics exist for Linux x86_64 only");
        }
    }

    /**
     * Walks depth first in child order and skips every view that is not shown, along with its
     * children. An empty EditText prints its hint, and empty texts print nothing.
     */
    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
