package com.test.scott.battleship;

// The host's part: this launcher does for the game what a phone does and no more. Robolectric is the
// Android host, ShadowMediaPlayer stands in for the phone's audio. It starts MainActivity, delivers the
// taps given in -Dtaps (left right up down rotate next new fire) and writes each screen to target/.

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/**
 * Runs as a test too, on the same screen as MainActivityTest, so the screens it writes match.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Play {
    /**
     * Numbers the screen files in the order they are taken.
     */
    int screens = 0;

    /* starts the game as a phone does, with the two raw sounds known to the stand-in audio, and draws it once */
    static ActivityController<MainActivity> start() {
        // The audio data source must match the raw resource URI, package and id, that the game
        // opens. Each sound lasts 400 ms and is ready at once.
        for (int sound : new int[]{R.raw.explode, R.raw.ping})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.test.scott.battleship/" + sound),
                    new ShadowMediaPlayer.MediaInfo(400, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drawing once runs onDraw, which sets the control positions that tap reads.
        render(controller.get().getWindow().getDecorView());
        return controller;
    }

    static MainActivity.myview view(MainActivity game) {
        // The game's view must be the first child of the content frame.
        return (MainActivity.myview) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bitmap render(View screen) {
        // The view must be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /* a touch, down then up, at the centre of a control as onDraw lays it out */
    static void tap(MainActivity g, String control) {
        float x, y;
        switch (control) {
            // Each arrow is touched a third of its size in from its start point.
            case "left": x = g.LASTARTX + g.LAWIDTH * 2 / 3f; y = g.LASTARTY; break;
            case "right": x = g.RASTARTX + g.RAWIDTH / 3f; y = g.RASTARTY; break;
            case "up": x = g.UASTARTX; y = g.UASTARTY - g.UAHEIGHT / 3f; break;
            case "down": x = g.DASTARTX; y = g.DASTARTY + g.DAHEIGHT / 3f; break;
            case "rotate": x = g.RBX; y = g.RBY; break;
            case "next": x = g.NX; y = g.NY; break;
            case "new": x = g.NGX; y = g.NGY; break;
            case "fire": x = g.FX; y = g.FY; break;
            default: throw new IllegalArgumentException("no control " + control);
        }
        // Down and up carry the same time and point, making a single tap.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view(g).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /* lets the game's timer run in real time until done, for six seconds at most */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Each pass runs what the main looper has queued, where the timer's work lands, then
        // checks. Gives false after six seconds.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
        }
        return false;
    }

    /**
     * The states in which the game waits for a tap.
     */
    static boolean waiting(MainActivity game) {
        return game.gamestate == game.PLACESHIPS || game.gamestate == game.PLAYERMOVE || game.gamestate == game.GAMEDONE;
    }

    void shot(MainActivity game) {
        // Zero-padded so the files sort in the order taken. target/ must exist.
        try (FileOutputStream out = new FileOutputStream(String.format("target/screen-%03d.png", screens++))) {
            render(game.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        // target/ must exist, since listFiles gives null otherwise.
        for (File old : new File("target").listFiles((dir, name) -> name.startsWith("screen-")))
            old.delete();
        MainActivity game = start().get();
        shot(game);
        String taps = System.getProperty("taps", "").trim();
        // Taps are split on whitespace. An empty list writes just the opening screen.
        for (String control : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            tap(game, control);
            shot(game);
            // A one-element array lets the lambda keep the last state it saw.
            int[] state = {game.gamestate};
            // A screen is written on each change of state until the game waits again. A timeout
            // just moves on to the next tap.
            await(() -> {
                if (game.gamestate != state[0])
                    shot(game);
                state[0] = game.gamestate;
                return waiting(game);
            });
        }
    }
}
