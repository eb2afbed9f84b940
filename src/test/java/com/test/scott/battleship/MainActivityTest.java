package com.test.scott.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class MainActivityTest {
    MainActivity game;

    @Before
    public void start() {
        game = Play.start().get();
    }

    @After
    public void stopTimer() {
        Play.view(game).t.cancel();
    }

    static int count(MainActivity.cell[][] board, Predicate<MainActivity.cell> which) {
        int n = 0;
        for (MainActivity.cell[] row : board)
            for (MainActivity.cell c : row)
                if (which.test(c))
                    n++;
        return n;
    }

    @Test
    public void launchLaysBothFleetsAndShowsTheGame() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertTrue(Play.view(game).getWidth() > 0);
        for (MainActivity.cell[][] board : new MainActivity.cell[][][]{game.playerships, game.compships})
            for (int k = 0; k < 5; k++) {
                int shipnum = game.shipnums[k];
                assertEquals(game.sizes[k], count(board, c -> c.shipnum == shipnum));
            }
    }
}
