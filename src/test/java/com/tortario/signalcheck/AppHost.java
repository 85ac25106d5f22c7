package com.tortario.signalcheck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command, not a test (surefire's default includes skip the name). It does the host's part:
 * starts the manifest's launcher activity (first run: the disclosure; later run: the main screen),
 * grants the permissions a user would, starts the service the screen asks for, plays the radio from
 * a readings file, then prints the screen's visible rows and writes target/screen.png.
 * Run: mvn -B test -Dtest=AppHost -Dreadings=stubs/readings/cdma-lte.properties
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppHost {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};

    // Launches the app as the launcher does; returns the activity left on screen
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().visible().get();
        if (!splash.isFinishing()) {
            return splash;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SignalCheckActivity.class, next).setup().visible().get();
    }

    // Starts the service that the screen asked for, as the system would
    static SignalCheckService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) intent = new Intent(app, SignalCheckService.class);
        return Robolectric.buildService(SignalCheckService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity first = launch();
        System.out.println("== first run: " + first.getClass().getSimpleName());
        dump(first.getWindow().getDecorView(), "");
        ((AppCompatActivity) first).finish();

        Activity main = launch();
        System.out.println("== later run: " + main.getClass().getSimpleName());
        startService();
        new Readings(System.getProperty("readings", "stubs/readings/cdma-lte.properties")).feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        if (((AppCompatActivity) main).getSupportActionBar() != null) {
            System.out.println("title: " + ((AppCompatActivity) main).getSupportActionBar().getTitle()
                    + " | subtitle: " + ((AppCompatActivity) main).getSupportActionBar().getSubtitle());
        }
        View root = main.getWindow().getDecorView();
        dump(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png " + root.getWidth() + "x" + root.getHeight());
    }

    // Prints the visible texts
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }
}
