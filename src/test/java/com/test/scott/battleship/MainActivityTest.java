/*
 * Drives MainActivity through Robolectric as a player would: Play.tap touches the drawn controls,
 * and Play.await runs the main looper in real time until a condition holds. Boards are read and
 * set straight through the activity's fields, while arrange and huntDestroyer plant a known
 * position before a turn. Setting gamestate to COMPMOVE lets the activity's own timer play the
 * computer's turn. Each test gets a new activity from start and, in stopTimer, calls cancel on its
 * view's t.
 */
package com.test.scott.battleship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * The qualifiers give a 360 by 740 dp portrait screen at xhdpi, and native graphics make
 * Play.render draw real pixels for getPixel to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class MainActivityTest {
    /* x, y, horizontal: carrier and battleship on row 4, cruiser and submarine on row 5, destroyer at the bottom left */
    static final int[][] FLEET = {{0, 4, 1}, {5, 4, 1}, {0, 5, 1}, {3, 5, 1}, {0, 9, 1}};
    /* the carrier alone on row 0, the battleship right under it */
    static final int[][] STACKED = {{0, 0, 1}, {0, 1, 1}, {0, 4, 1}, {0, 6, 1}, {0, 8, 1}};

    /**
     * Kept so that tests can recreate the activity and then point game at the new instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity game;

    @Before
    public void start() {
        controller = Play.start();
        game = controller.get();
    }

    @After
    public void stopTimer() {
        Play.view(game).t.cancel();
    }

    /**
     * Each name goes to Play.tap, which throws on any name it has no control for.
     */
    void tap(String... controls) {
        for (String control : controls)
            Play.tap(game, control);
    }

    /**
     * Fails the test if the state is not reached within Play.await's six seconds.
     */
    void awaitState(int state) throws InterruptedException {
        assertTrue(Play.await(() -> game.gamestate == state));
    }

    /**
     * Takes the first five rows of the table, as x, y and a 1 for horizontal, then calls
     * updateboard so that playerships matches the moved ships.
     */
    void arrange(int[][] fleet) {
        for (int k = 0; k < 5; k++) {
            game.player[k].x = fleet[k][0];
            game.player[k].y = fleet[k][1];
            game.player[k].isHorizontal = fleet[k][2] == 1;
        }
        game.updateboard();
    }

    /* the crosshair to the top left corner, then to x, y */
    void aim(int x, int y) {
        for (int i = 0; i < 9; i++)
            tap("left", "up");
        for (int i = 0; i < x; i++)
            tap("right");
        for (int i = 0; i < y; i++)
            tap("down");
    }

    /* the computer has hit the destroyer's left end and missed the cell above it */
    void huntDestroyer() {
        game.playerships[9][0].stat = game.HIT;
        game.health[4] = 50;
        game.playerships[8][0].stat = game.MISS;
        game.compstate = game.HUNT;
        game.cursor1x = 0;
        game.cursor1y = 9;
    }

    static int count(MainActivity.cell[][] board, Predicate<MainActivity.cell> which) {
        int n = 0;
        for (MainActivity.cell[] row : board)
            for (MainActivity.cell c : row)
                if (which.test(c))
                    n++;
        return n;
    }

    /**
     * Any stat above zero marks a cell already fired on.
     */
    int shots(MainActivity.cell[][] board) {
        return count(board, c -> c.stat > 0);
    }

    /**
     * Packs each ship as x + 10y, plus 100 when horizontal; the battleship in FLEET at (5, 4)
     * gives 145, so two fleets compare as plain arrays.
     */
    static int[] fleet(MainActivity.ship[] ships) {
        int[] places = new int[5];
        for (int k = 0; k < 5; k++)
            places[k] = ships[k].x + 10 * ships[k].y + (ships[k].isHorizontal ? 100 : 0);
        return places;
    }

    /**
     * Both boards must hold exactly sizes[k] cells carrying shipnums[k], so no ship is cut short
     * or laid over another.
     */
    void assertFleetsLaid() {
        for (MainActivity.cell[][] board : new MainActivity.cell[][][]{game.playerships, game.compships})
            for (int k = 0; k < 5; k++) {
                int shipnum = game.shipnums[k];
                assertEquals(game.sizes[k], count(board, c -> c.shipnum == shipnum));
            }
    }

    @Test
    public void launchLaysBothFleetsAndShowsTheGame() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        // A positive width shows the game view was laid out.
        assertTrue(Play.view(game).getWidth() > 0);
        assertFleetsLaid();
    }

    @Test
    public void placingMovesRotatesAndHoldsOnOverlaps() {
        arrange(STACKED);
        MainActivity.ship carrier = game.player[0];
        // The carrier already sits at (0, 0), so these taps leave it there.
        tap("left", "up");
        assertEquals(0, carrier.x);
        assertEquals(0, carrier.y);

        tap("down");
        assertEquals(1, carrier.y);
        // The carrier moved onto row 1 overlaps the battleship's cells there, and the cell under
        // the pixel at (0, 1) is drawn red.
        assertEquals(4, count(game.playerships, c -> c.collision));
        assertEquals(Color.RED, Play.render(Play.view(game)).getPixel(game.STARTX + 3, game.STARTY + game.CELLSIZE + 3));
        // Next is refused while ships overlap.
        tap("next");
        assertEquals(0, game.shnum);

        tap("up", "right");
        assertEquals(0, count(game.playerships, c -> c.collision));
        assertEquals(1, carrier.x);
        // From x = 1, five taps give 5, not 6: the last one is held at the right edge.
        tap("right", "right", "right", "right", "right");
        assertEquals(5, carrier.x);
        tap("rotate");
        assertFalse(carrier.isHorizontal);
        // From y = 0, six taps give 5, so the vertical carrier is again held by the bottom edge.
        tap("down", "down", "down", "down", "down", "down");
        assertEquals(5, carrier.y);
        tap("right", "right", "right", "right", "right");
        assertEquals(9, carrier.x);
        // At column 9, rotating back to horizontal would run off the board, so it stays vertical.
        tap("rotate");
        assertFalse(carrier.isHorizontal);
        tap("next");
        assertEquals(1, game.shnum);
    }

    @Test
    public void fireStartsTheBattleOnlyWithoutOverlaps() {
        arrange(STACKED);
        // Fire is refused while the carrier overlaps, and accepted once it moves back up.
        tap("down", "fire");
        assertEquals(game.PLACESHIPS, game.gamestate);
        tap("up", "fire");
        assertEquals(game.PLAYERMOVE, game.gamestate);
        // Once the battle starts, rotate no longer turns ships.
        tap("rotate");
        assertTrue(game.player[0].isHorizontal);
    }

    @Test
    public void playerShootsHitsMissesAndIgnoresACellAlreadyShot() throws Exception {
        // The first fire starts the battle with the fleet laid at launch.
        tap("fire", "left", "up");
        assertEquals(0, game.cursorx);
        assertEquals(0, game.cursory);
        tap("right", "down");
        assertEquals(1, game.cursorx);
        assertEquals(1, game.cursory);
        assertTrue(Play.view(game).ping.isPlaying());

        // Cells are scanned by index 10 * row + column; index 23, for example, is row 2, column 3,
        // aimed as aim(3, 2).
        int ship = 0, water = 0;
        while (game.compships[ship / 10][ship % 10].shipnum == 0) ship++;
        while (game.compships[water / 10][water % 10].shipnum > 0) water++;
        aim(ship % 10, ship / 10);
        tap("fire");
        assertEquals(game.HIT, game.compships[ship / 10][ship % 10].stat);
        // explodeindex rises once the explosion starts, so it is awaited before the sound is
        // checked.
        assertTrue(Play.await(() -> game.explodeindex > 0));
        assertTrue(Play.view(game).explode.isPlaying());
        awaitState(game.PLAYERMOVE);

        // The cursor still points at the cell already hit, so this shot adds nothing and the turn
        // stays with the player.
        tap("fire");
        assertEquals(game.PLAYERMOVE, game.gamestate);
        assertEquals(1, shots(game.compships));
        aim(water % 10, water / 10);
        tap("fire");
        assertEquals(game.MISS, game.compships[water / 10][water % 10].stat);
        // A miss moves straight to FINISHPLAYERMISS, with no wait.
        assertEquals(game.FINISHPLAYERMISS, game.gamestate);
    }

    @Test
    public void computerFiresOnceThenHuntsNextToItsHit() throws Exception {
        arrange(FLEET);
        // The first fire starts the battle, the second shoots, and the computer answers on the
        // activity's timer.
        tap("fire", "fire");
        awaitState(game.PLAYERMOVE);
        assertEquals(1, shots(game.playerships));
        int hx = game.cursor1x, hy = game.cursor1y;
        MainActivity.cell hit = game.playerships[hy][hx];
        assertEquals(game.HIT, hit.stat);
        // health is indexed by shipnum - 3 and loses 100 / size per hit; for a size-2 ship, 100 -
        // 50 leaves 50.
        assertEquals(100 - 100 / game.sizes[hit.shipnum - 3], game.health[hit.shipnum - 3]);

        tap("right", "fire");
        awaitState(game.PLAYERMOVE);
        assertEquals(2, shots(game.playerships));
        assertTrue(game.playerships[game.cursor1y][game.cursor1x].stat > 0);
        // The hunt's next shot lands one row or one column from the first hit.
        assertEquals(1, Math.abs(game.cursor1x - hx) + Math.abs(game.cursor1y - hy));
    }

    @Test
    public void computerSinksAShipThenSeeksAnewWithOneShot() throws Exception {
        arrange(FLEET);
        huntDestroyer();
        game.gamestate = game.COMPMOVE;
        awaitState(game.PLAYERMOVE);
        // The shot at (1, 9) finishes the destroyer, so both of its cells turn to SINK.
        assertEquals(game.SINK, game.playerships[9][0].stat);
        assertEquals(game.SINK, game.playerships[9][1].stat);
        assertEquals(0, game.health[4]);

        // no untried neighbour is left: the turn's one shot is sought anew
        game.gamestate = game.COMPMOVE;
        awaitState(game.PLAYERMOVE);
        // Four shots are the planted hit and miss, the sinking shot and the fresh one.
        assertEquals(4, shots(game.playerships));
        MainActivity.cell hit = game.playerships[game.cursor1y][game.cursor1x];
        assertEquals(game.HIT, hit.stat);
        assertEquals(100 - 100 / game.sizes[hit.shipnum - 3], game.health[hit.shipnum - 3]);
    }

    @Test
    public void lastNeededHitEndsTheGame() throws Exception {
        // All of the computer's ship cells but the first one found are marked hit, so one shot
        // there decides the game.
        int last = -1;
        for (int i = 0; i < 100; i++)
            if (game.compships[i / 10][i % 10].shipnum > 0) {
                if (last < 0) last = i;
                else game.compships[i / 10][i % 10].stat = game.HIT;
            }
        tap("fire");
        aim(last % 10, last / 10);
        tap("fire");
        awaitState(game.GAMEDONE);
        assertTrue(game.plyrwin);
        assertFalse(game.compwin);
        // The win survives recreation, and a render of the new view must not throw.
        game = controller.recreate().get();
        Play.render(Play.view(game));
        assertEquals(game.GAMEDONE, game.gamestate);
        assertTrue(game.plyrwin);

        // All of the player's ship cells but (1, 9) are marked hit, so the hunt's shot there gives
        // the computer the win.
        tap("new");
        arrange(FLEET);
        huntDestroyer();
        for (int i = 0; i < 100; i++)
            if (game.playerships[i / 10][i % 10].shipnum > 0 && i != 91) // all but (1, 9), the destroyer's right end
                game.playerships[i / 10][i % 10].stat = game.HIT;
        game.gamestate = game.COMPMOVE;
        awaitState(game.GAMEDONE);
        assertTrue(game.compwin);
        assertFalse(game.plyrwin);
    }

    @Test
    public void newLaysFreshFleetsAndGoesBackToPlacing() throws Exception {
        tap("fire", "fire");
        awaitState(game.PLAYERMOVE);
        int[] before = fleet(game.computer);
        tap("new");
        assertEquals(game.PLACESHIPS, game.gamestate);
        // New clears every shot on both boards.
        assertEquals(0, shots(game.playerships) + shots(game.compships));
        assertFleetsLaid();
        int[] after = fleet(game.computer);
        // The computer fleet is laid anew, so its packed places differ from before.
        assertFalse(Arrays.equals(before, after));
    }

    @Test
    @Config(qualifiers = "w740dp-h360dp-xhdpi")
    public void newOnALandscapeScreenStartsAFreshPlacement() {
        tap("fire");
        assertEquals(game.PLAYERMOVE, game.gamestate);
        tap("new");
        assertEquals(game.PLACESHIPS, game.gamestate);
    }

    @Test
    public void recreationKeepsTheShipsAndTheShots() throws Exception {
        // Two rounds leave hits and the computer's hunt data to carry over.
        arrange(FLEET);
        tap("fire", "fire");
        awaitState(game.PLAYERMOVE);
        tap("right", "fire");
        awaitState(game.PLAYERMOVE);
        MainActivity old = game;
        game = controller.recreate().get();
        Play.render(Play.view(game));
        assertEquals(game.PLAYERMOVE, game.gamestate);
        assertArrayEquals(old.health, game.health);
        assertEquals(old.xstackptr, game.xstackptr);
        assertArrayEquals(old.xstack, game.xstack);
        assertArrayEquals(old.ystack, game.ystack);
        // the old screen's timer and sounds are let go
        Thread.sleep(600);
        assertFalse(((Handler) Play.view(old).h).hasMessages(0));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Play.view(old).ping).getState());

        tap("right");
        for (int i = 0; i < 100; i++) {
            // Every cell's shot state, and the computer's ship layout, must match the old
            // activity's.
            assertEquals(old.playerships[i / 10][i % 10].stat, game.playerships[i / 10][i % 10].stat);
            assertEquals(old.compships[i / 10][i % 10].stat, game.compships[i / 10][i % 10].stat);
            assertEquals(old.compships[i / 10][i % 10].shipnum, game.compships[i / 10][i % 10].shipnum);
        }
        assertArrayEquals(fleet(old.player), fleet(game.player));
    }
}
