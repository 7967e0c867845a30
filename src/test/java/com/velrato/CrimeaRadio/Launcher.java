package com.velrato.CrimeaRadio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start, with Robolectric as the Android host: does the system's part for MainActivity,
 * performs the taps named in -Dtaps (view id names, comma separated), prints the action and URL of
 * each activity the app starts, and writes the window to target/screen.png.
 *
 *     mvn -q test -Dtest=Launcher -Dtaps=radioKrim,radioStatusButton
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    ServiceController<PlayerService> service;
    ActivityController<MainActivity> activity;

    /**
     * Creates PlayerService and hands its binder to bindService, makes the three stations' streams
     * playable (half a second to prepare, an hour long), and builds MainActivity through resume.
     */
    void start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        for (int url : new int[] {R.string.kRadioMoreStreamURL, R.string.kRadioKrimStreamURL,
                R.string.kRadioTo4kaStreamURL}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(url)),
                    new ShadowMediaPlayer.MediaInfo(3600000, 500));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Taps the view with that id name, if it is shown, and lets the main looper run for a second.
     */
    void tap(String id) {
        MainActivity main = activity.get();
        View view = main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName()));
        if (view.isShown()) {
            view.performClick();
        } else {
            System.out.println(id + " is not shown");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() throws IOException {
        start();
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.isEmpty()) {
                tap(id);
            }
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println(started.getAction() + " " + started.getDataString());
            }
        }
        View window = activity.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
