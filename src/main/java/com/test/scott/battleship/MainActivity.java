/*
 * Runs a single-player Battleship game against the computer on two 10x10 grids. The grids live in
 * activity fields shared by the nested view, gesture listener, timer task and handler. dogame
 * places both fleets at random. While gamestate is PLACESHIPS, the player nudges, rotates and
 * cycles their own ships with the on-screen arrows and buttons, and fire starts play once no ships
 * overlap. During play the listener moves a cursor and fires at the computer's grid. A 250 ms
 * timer posts a message each tick, and its handler steps the state machine through hit and miss
 * pauses, one computer shot per COMPMOVE tick, and the win check.
 */
package com.test.scott.battleship;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonToken;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    Timer t = new Timer();

    boolean cont = false;
    /**
     * Blink flag flipped on every timer tick; onDraw paints the ship being placed gray whenever
     * this is false, so the selected ship flashes every 250 ms.
     */
    boolean on = false;
    /**
     * Index 0..4 into player, sizes and shipnums of the ship currently selected for placement; the
     * next button cycles it and wraps from 4 back to 0.
     */
    int shnum = 0;

    /**
     * The player's target cell on the computer's grid (column cursorx, row cursory, each 0..9),
     * moved by the arrows while gamestate is PLAYERMOVE.
     */
    int cursory = 0;
    int cursorx = 0;

    /**
     * Cell of the computer's latest shot on the player's grid; HUNT mode reads it on the following
     * move to decide which neighbours to queue.
     */
    int cursor1x = 0;
    int cursor1y = 0;

    /**
     * Animation frame counter shared by the hit and miss pauses; it runs 0..5, and the explosion
     * ring radius is CELLSIZE times this value.
     */
    int explodeindex = 0;
    /**
     * Remaining percent for each of the player's ships, in shipnums order; each hit subtracts
     * 100/size and values below 10 snap to 0, e.g. a cruiser loses 33 per hit, 100-99=1, which
     * snaps to 0 on the third hit.
     */
    int health[] = new int[5];
    /**
     * Values for gamestate; the later codes PLAYERHITEXPLODE through FINISHCOMPMISS and GAMEDONE
     * are also stored in gamestate.
     */
    final int PLACESHIPS = 0;
    final int PLAYERMOVE = 1;
    final int COMPMOVE = 2;
    /**
     * SINK is both a gamestate value and a cell stat value, and as a gamestate it equals
     * PLAYERHITEXPLODE (both 3), so onDraw's SINK tests also match during the player's hit
     * animation.
     */
    final int SINK = 3;

    /**
     * Values for cell.stat; NOTHING (0) means the cell has not been fired at, and SINK marks every
     * cell of a fully hit player ship.
     */
    final int HIT = 1;
    final int MISS = 2;

    /**
     * Ship codes stored in cell.shipnum start at 3 so that 0 can mean empty water; subtracting
     * CARRIER turns a code back into an index 0..4 for sizes and health.
     */
    final int CARRIER = 3;
    final int BATTLESHIP = 4;
    final int CRUISER = 5;
    final int SUB = 6;
    final int DESTROYER = 7;

    final int NOTHING = 0;
    final int PLAYERHITEXPLODE = 3;
    final int COMPHITEXPLODE = 4;
    final int FINISHPLAYERMISS = 5;
    final int FINISHCOMPMISS = 6;

    /**
     * Computer targeting modes kept in compstate: random shots, working through queued neighbours
     * of a hit, or the placement-count heat map.
     */
    final int RANDOM = 0;
    final int HUNT = 1;
    final int FINDPROB = 2;

    /**
     * Results of whowon; 0 means the game is still going.
     */
    final int COMPWIN = 1;
    final int PLYRWIN = 2;
    final int DRAW = 3;
    final int BOTHWIN = 4;

    /**
     * Final gamestate after whowon reports a result; the handler takes no action in it, and the
     * listener has no branch for it apart from the new-game button.
     */
    final int GAMEDONE = 8;

    /**
     * Layout in pixels, recomputed by onDraw on every frame from the view size: grid origin and
     * cell size, the left, right, up and down arrow triangles, the rotate, next, new and fire
     * button circles, and the text anchor MX/MY. The touch tests read the same fields, so hits
     * match the last drawn frame.
     */
    int STARTX, STARTY, CELLSIZE;
    int LASTARTX, LASTARTY, LAWIDTH, LAHEIGHT;
    int RASTARTX, RASTARTY, RAWIDTH, RAHEIGHT;
    int UASTARTX, UASTARTY, UAWIDTH, UAHEIGHT;
    int DASTARTX, DASTARTY, DAWIDTH, DAHEIGHT;
    int RBX, RBY, RBRADIUS;
    int NX, NY, NRADIUS;
    int NGX, NGY, NGRADIUS;
    int FX, FY, FRADIUS;
    int MX, MY;

    /**
     * Both boards are indexed [row y][column x]; dogame replaces every cell object on each new
     * game.
     */
    cell playerships[][] = new cell[10][10];
    cell compships[][] = new cell[10][10];
    /**
     * Element k of each fleet corresponds to sizes[k] and shipnums[k].
     */
    ship player[] = new ship[5];
    ship computer[] = new ship[5];
    /**
     * LIFO queue of neighbour cells for HUNT mode, holding up to 100 entries; push and pop move
     * both pointers together, so xstackptr and ystackptr stay equal.
     */
    int xstack[] = new int[100];
    int ystack[] = new int[100];
    int compstate;
    int xstackptr;
    int ystackptr;

    boolean compwin;
    boolean plyrwin;
    boolean draw;
    boolean bothwin;

    /**
     * The sizes sum to 17, the hit count whowon needs for a win.
     */
    int sizes[] = {5, 4, 3, 3, 2};
    int shipnums[] = {CARRIER, BATTLESHIP, CRUISER, SUB, DESTROYER};
    int gamestate = PLACESHIPS;

    /**
     * Scratch output of getcombs and getcompcombs: each of the 100 cells can start at most one
     * horizontal and one vertical placement, so 200 slots hold every candidate; numpos is the
     * count filled.
     */
    int xposs[] = new int[200];
    int yposs[] = new int[200];
    boolean dirposs[] = new boolean[200];
    int numpos;

    /**
     * Heat map built by FINDPROB: for each cell, how many still-possible ship placements cover it.
     */
    int compcounts[][] = new int[10][10];
    int randindex;

    myview view1;

    /**
     * Lists every in-bounds placement of ship index shipnum on the player's grid that touches no
     * cell whose shipnum is above 0. Ships already written by updateboard count as obstacles, so
     * dogame can place the fleet one ship at a time without overlaps. Candidates go into
     * xposs/yposs/dirposs, with true meaning horizontal, and numpos is reset first. For example, a
     * 5-cell ship on an empty grid yields 6 horizontal starts per row times 10 rows plus 60
     * vertical ones, giving 120.
     */
    void getcombs(int shipnum) {
        int collcount;
        numpos = 0;
        for (int dy = 0; dy < 10; dy++)
            for (int dx = 0; dx < 10; dx++) {
                // The start column must leave room for the whole ship; with size 3 the last start
                // is column 7, covering columns 7, 8 and 9.
                if (dx <= 10 - sizes[shipnum]) {
                    collcount = 0;
                    for (int x = dx; x < dx + sizes[shipnum]; x++)
                        if (playerships[dy][x].shipnum > 0)
                            collcount++;
                    // Only placements that cover no occupied cell are kept.
                    if (collcount == 0) {
                        xposs[numpos] = dx;
                        yposs[numpos] = dy;
                        dirposs[numpos] = true;
                        numpos++;
                    }

                }
                // Same test for a vertical placement starting at row dy.
                if (dy <= 10 - sizes[shipnum]) {
                    collcount = 0;
                    for (int y = dy; y < dy + sizes[shipnum]; y++)
                        if (playerships[y][dx].shipnum > 0)
                            collcount++;
                    if (collcount == 0) {
                        xposs[numpos] = dx;
                        yposs[numpos] = dy;
                        dirposs[numpos] = false;
                        numpos++;
                    }

                }

            }
    }

    /**
     * Same enumeration as getcombs, but it tests against the computer's grid so dogame can place
     * the computer fleet.
     */
    void getcompcombs(int shipnum) {
        int collcount;
        numpos = 0;
        for (int dy = 0; dy < 10; dy++)
            for (int dx = 0; dx < 10; dx++) {
                if (dx <= 10 - sizes[shipnum]) {
                    collcount = 0;
                    for (int x = dx; x < dx + sizes[shipnum]; x++)
                        if (compships[dy][x].shipnum > 0)
                            collcount++;
                    if (collcount == 0) {
                        xposs[numpos] = dx;
                        yposs[numpos] = dy;
                        dirposs[numpos] = true;
                        numpos++;
                    }

                }
                if (dy <= 10 - sizes[shipnum]) {
                    collcount = 0;
                    for (int y = dy; y < dy + sizes[shipnum]; y++)
                        if (compships[y][dx].shipnum > 0)
                            collcount++;
                    if (collcount == 0) {
                        xposs[numpos] = dx;
                        yposs[numpos] = dy;
                        dirposs[numpos] = false;
                        numpos++;
                    }

                }

            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to portrait. onDraw still has a landscape layout branch for any view
        // that is wider than it is tall.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The boards are rebuilt before any restore, so parse has cell and ship objects to write
        // into; a restored game overwrites this fresh random placement.
        dogame();

        try {
            // On a fresh start the bundle is null, so the equals call throws and the empty catch
            // skips restoring. A real Bundle is never equal to the enum constant, so any saved
            // bundle is parsed.
            if (!savedInstanceState.equals(JsonToken.NULL)) {
                parse(savedInstanceState);
            }
        } catch (Exception e) {
        }
        // The view is created after restoring, so its constructor's updateboard call writes the
        // restored ship positions into the grid.
        view1 = new myview(this);
        setContentView(view1);
    }

    @Override
    protected void onDestroy() {
        // Stops both timers and clears queued handler messages so no tick runs game logic or draws
        // after destruction, then frees the two sound players.
        super.onDestroy();
        t.cancel();
        view1.t.cancel();
        view1.h.removeCallbacksAndMessages(null);
        view1.explode.release();
        view1.ping.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Flattens every piece of game state into Bundle keys named after the fields, e.g.
        // "playerships[2][7].shipnum"; parse must read back exactly the same key strings.
        outState.putBoolean("cont", cont);
        outState.putBoolean("on", on);
        outState.putInt("shnum", shnum);
        outState.putInt("cursorx", cursorx);
        outState.putInt("cursory", cursory);
        outState.putInt("cursor1x", cursor1x);
        outState.putInt("cursor1y", cursor1y);
        outState.putInt("explodeindex", explodeindex);
        outState.putInt("compstate", compstate);
        outState.putInt("gamestate", gamestate);
        outState.putIntArray("health", health);
        outState.putIntArray("xstack", xstack);
        outState.putIntArray("ystack", ystack);
        outState.putInt("xstackptr", xstackptr);
        outState.putInt("ystackptr", ystackptr);
        outState.putBoolean("compwin", compwin);
        outState.putBoolean("plyrwin", plyrwin);
        outState.putBoolean("draw", draw);
        outState.putBoolean("bothwin", bothwin);

        for (int y = 0; y < 10; y++)

            for (int x = 0; x < 10; x++) {

                outState.putBoolean("playerships[" + y + "][" + x + "].collision", playerships[y][x].collision);
                outState.putBoolean("compships[" + y + "][" + x + "].collision", compships[y][x].collision);
                outState.putInt("playerships[" + y + "][" + x + "].shipnum", playerships[y][x].shipnum);
                outState.putInt("compships[" + y + "][" + x + "].shipnum", compships[y][x].shipnum);

                outState.putInt("playerships[" + y + "][" + x + "].stat", playerships[y][x].stat);
                outState.putInt("compships[" + y + "][" + x + "].stat", compships[y][x].stat);
            }


        // The computer ships' size and shipnum are not stored; after a restore they keep the
        // values dogame gave them, which are fixed per index by sizes and shipnums.
        for (int shnum = 0; shnum < 5; shnum++) {
            outState.putBoolean("player[" + shnum + "].isHorizontal", player[shnum].isHorizontal);
            outState.putBoolean("player[" + shnum + "].isvisible", player[shnum].isvisible);
            outState.putInt("player[" + shnum + "].shipnum", player[shnum].shipnum);
            outState.putInt("player[" + shnum + "].size", player[shnum].size);
            outState.putInt("player[" + shnum + "].x", player[shnum].x);
            outState.putInt("player[" + shnum + "].y", player[shnum].y);
            outState.putBoolean("computer[" + shnum + "].isHorizontal", computer[shnum].isHorizontal);
            outState.putInt("computer[" + shnum + "].x", computer[shnum].x);
            outState.putInt("computer[" + shnum + "].y", computer[shnum].y);

        }


    }

    /**
     * Reads back the keys written by onSaveInstanceState into the objects dogame created. The
     * health and stack arrays are replaced by the arrays held in the bundle rather than copied
     * element by element.
     */
    void parse(Bundle savedstate) {
        cont = savedstate.getBoolean("cont");
        on = savedstate.getBoolean("on");
        shnum = savedstate.getInt("shnum");
        cursor1x = savedstate.getInt("cursor1x");
        cursor1y = savedstate.getInt("cursor1y");
        cursorx = savedstate.getInt("cursorx");
        cursory = savedstate.getInt("cursory");
        compstate = savedstate.getInt("compstate");
        explodeindex = savedstate.getInt("explodeindex");
        gamestate = savedstate.getInt("gamestate");
        health = savedstate.getIntArray("health");
        xstack = savedstate.getIntArray("xstack");
        ystack = savedstate.getIntArray("ystack");
        xstackptr = savedstate.getInt("xstackptr");
        ystackptr = savedstate.getInt("ystackptr");
        compwin = savedstate.getBoolean("compwin");
        plyrwin = savedstate.getBoolean("plyrwin");
        draw = savedstate.getBoolean("draw");
        bothwin = savedstate.getBoolean("bothwin");


        for (int y = 0; y < 10; y++)

            for (int x = 0; x < 10; x++) {

                playerships[y][x].collision = savedstate.getBoolean("playerships[" + y + "][" + x + "].collision");
                compships[y][x].collision = savedstate.getBoolean("compships[" + y + "][" + x + "].collision");
                playerships[y][x].shipnum = savedstate.getInt("playerships[" + y + "][" + x + "].shipnum");
                compships[y][x].shipnum = savedstate.getInt("compships[" + y + "][" + x + "].shipnum");

                playerships[y][x].stat = savedstate.getInt("playerships[" + y + "][" + x + "].stat");
                compships[y][x].stat = savedstate.getInt("compships[" + y + "][" + x + "].stat");
            }


        for (int shnum = 0; shnum < 5; shnum++) {
            player[shnum].isHorizontal = savedstate.getBoolean("player[" + shnum + "].isHorizontal");
            player[shnum].isvisible = savedstate.getBoolean("player[" + shnum + "].isvisible");
            player[shnum].shipnum = savedstate.getInt("player[" + shnum + "].shipnum");
            player[shnum].size = savedstate.getInt("player[" + shnum + "].size");
            player[shnum].x = savedstate.getInt("player[" + shnum + "].x");
            player[shnum].y = savedstate.getInt("player[" + shnum + "].y");
            computer[shnum].isHorizontal = savedstate.getBoolean("computer[" + shnum + "].isHorizontal");
            computer[shnum].x = savedstate.getInt("computer[" + shnum + "].x");
            computer[shnum].y = savedstate.getInt("computer[" + shnum + "].y");

        }


    }

    /**
     * Starts a new game: resets cursors, flags, health and the hunt stack, builds empty boards and
     * fleets, and places both fleets at random. The computer starts in FINDPROB mode. The new-game
     * button calls it at any point in play; it does not redraw, but the PLACESHIPS branch of the
     * handler redraws on the next tick.
     */
    void dogame() {

        cursorx = 0;
        cursory = 0;


        cont = true;
        shnum = 0;
        gamestate = PLACESHIPS;
        compstate = FINDPROB;
        xstackptr = 0;
        ystackptr = 0;

        compwin = false;
        plyrwin = false;
        bothwin = false;
        draw = false;

        for (int i = 0; i < 5; i++)
            health[i] = 100;
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++) {
                playerships[i][j] = new cell();
                compships[i][j] = new cell();
            }
        for (int i = 0; i < 5; i++) {
            player[i] = new ship();
            computer[i] = new ship();
        }

        // Places ship k by picking one of the free placements uniformly, e.g. with numpos 120 and
        // Math.random() 0.5 the index is 60. updateboard must run before the next getcombs so this
        // ship blocks the later ones.
        for (int k = 0; k < 5; k++) {
            getcombs(k);
            randindex = (int) (Math.random() * numpos);
            player[k].isHorizontal = dirposs[randindex];
            player[k].shipnum = shipnums[k];
            player[k].size = sizes[k];
            player[k].x = xposs[randindex];
            player[k].y = yposs[randindex];
            player[k].isvisible = true;
            updateboard();
        }
        // The same random placement for the computer fleet, against the computer grid.
        for (int k = 0; k < 5; k++) {
            getcompcombs(k);
            randindex = (int) (Math.random() * numpos);
            computer[k].isHorizontal = dirposs[randindex];
            computer[k].shipnum = shipnums[k];
            computer[k].size = sizes[k];
            computer[k].x = xposs[randindex];
            computer[k].y = yposs[randindex];
            computer[k].isvisible = true;
            updatecompboard();
        }

    }

    /**
     * Rewrites the computer grid from the fleet: for each ship it first erases every cell holding
     * that ship's code, then writes the code along its current extent. This means a moved ship
     * leaves no trail. Each ship must lie fully inside the grid or the writes go out of bounds;
     * stat and collision are untouched.
     */
    void updatecompboard() {
        int ytmp;
        int xtmp;

        for (int shnum = 0; shnum < 5; shnum++) {
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++) {

                    if (compships[y][x].shipnum == shipnums[shnum])
                        compships[y][x].shipnum = 0;
                }
            ytmp = computer[shnum].y;
            xtmp = computer[shnum].x;

            if (computer[shnum].isHorizontal)
                for (int x = 0; x < computer[shnum].size; x++)

                    compships[ytmp][xtmp + x].shipnum = shipnums[shnum];
            else
                for (int y = 0; y < computer[shnum].size; y++)

                    compships[ytmp + y][xtmp].shipnum = shipnums[shnum];

        }
    }

    /**
     * Player-grid twin of updatecompboard. The placement handlers call it after every move or
     * rotation, and docompmove calls it after RANDOM and FINDPROB shots. Ships whose size is still
     * 0 write nothing, which lets dogame call it while the later ships are unplaced.
     */
    void updateboard() {
        int ytmp;
        int xtmp;

        for (int shnum = 0; shnum < 5; shnum++) {
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++) {

                    if (playerships[y][x].shipnum == shipnums[shnum])
                        playerships[y][x].shipnum = 0;
                }
            ytmp = player[shnum].y;
            xtmp = player[shnum].x;

            if (player[shnum].isHorizontal)
                for (int x = 0; x < player[shnum].size; x++)

                    playerships[ytmp][xtmp + x].shipnum = shipnums[shnum];
            else
                for (int y = 0; y < player[shnum].size; y++)

                    playerships[ytmp + y][xtmp].shipnum = shipnums[shnum];

        }
    }

    /**
     * Game view: draws the current state, turns taps into game actions, and owns the tick timer,
     * the handler that runs the state machine, and the two sound players.
     */
    class myview extends View {
        /**
         * Only one task object is ever scheduled; it fires every timedelay milliseconds.
         */
        ttask task1 = new ttask();
        Timer t = new Timer();
        handler h = new handler();

        long timedelay = 250;
        /**
         * Field initializers run after the View super constructor, so getContext already returns
         * the activity here.
         */
        MediaPlayer explode = MediaPlayer.create(super.getContext(), R.raw.explode);
        MediaPlayer ping = MediaPlayer.create(super.getContext(), R.raw.ping);


        public myview(Context context) {
            super(context);

            // The view has not been laid out yet, so width and height are still 0 at this point;
            // the real layout is derived in onDraw.
            Log.d("resolution: ", getWidth() + "x" + getHeight());

            detector = new GestureDetector(context, new listener());
            // First tick after 250 ms, then every 250 ms, on the timer's own thread.
            t.schedule(task1, timedelay, timedelay);

            updateboard();
        }

        /**
         * Pops the most recent x; callers must first check that the stack is non-empty, as
         * docompmove does.
         */
        int popx() {
            int tmp;
            tmp = xstack[xstackptr - 1];
            xstackptr--;
            return tmp;
        }

        int popy() {
            int tmp;
            tmp = ystack[ystackptr - 1];
            ystackptr--;
            return tmp;
        }

        /**
         * Pushes a cell onto both stacks with no capacity check beyond the 100-slot arrays.
         */
        void push(int x, int y) {

            xstack[xstackptr] = x;
            ystack[ystackptr] = y;
            xstackptr++;
            ystackptr++;

        }

        /**
         * Returns the largest heat-map count among cells the computer has not fired at, or 0 if
         * none remain. The >= test lets a first cell with count 0 set the value.
         */
        int findhighprob(int compcounts[][]) {
            int highest = 0;
            for (int x = 0; x < 10; x++)
                for (int y = 0; y < 10; y++) {
                    if (compcounts[y][x] >= highest && playerships[y][x].stat == NOTHING)
                        highest = compcounts[y][x];
                }
            return highest;

        }


        /**
         * Returns false if a ship of shipsize starting at (x, y) in the given direction would
         * cover a MISS or SINK cell, since no live ship can lie there. HIT cells do not exclude a
         * placement, so placements through hits still add to the heat map. When the placement
         * would leave the grid, no cell is examined and the result is true; the FINDPROB loop
         * checks bounds first.
         */
        boolean checkmiss(int x, int y, boolean isHorizontal, int shipsize) {
            for (int idx = 0; idx < shipsize; idx++) {
                if (isHorizontal && x <= 10 - shipsize)

                    if (playerships[y][idx + x].stat == MISS || playerships[y][idx + x].stat == SINK)
                        return false;
                if (!isHorizontal && y <= 10 - shipsize) {

                    if (playerships[y + idx][x].stat == MISS || playerships[y + idx][x].stat == SINK)
                        return false;
                }
            }
            return true;
        }

        /**
         * Marks every cell of a player ship as SINK once its number of HIT cells equals its size.
         * After that its HIT count is 0, so it is not marked again.
         */
        void checksinks() {
            int cnt;

            for (int snum = 0; snum < 5; snum++) {
                cnt = 0;
                for (int y = 0; y < 10; y++)
                    for (int x = 0; x < 10; x++) {
                        if (playerships[y][x].shipnum == shipnums[snum] && playerships[y][x].stat == HIT)
                            cnt++;
                    }
                if (cnt == sizes[snum])
                    for (int y = 0; y < 10; y++)
                        for (int x = 0; x < 10; x++) {
                            if (playerships[y][x].shipnum == shipnums[snum])
                                playerships[y][x].stat = SINK;
                        }
            }

        }

        /**
         * Fires one computer shot at the player's grid and returns whether it hit. It updates cell
         * stat, health and compstate, leaves cursor1x/cursor1y on the cell fired, and finally
         * converts any fully hit ship to SINK.
         */
        boolean docompmove() {
            /* compstate 0 means random search, the 1 means search adjacents of hits */
            boolean hashit = false;
            switch (compstate) {
                case RANDOM:
                    // Draws random cells until one has not been fired at, since stat above NOTHING
                    // means it was already shot.
                    do {
                        cursor1x = (int) (Math.random() * 10);
                        cursor1y = (int) (Math.random() * 10);

                    }
                    while (playerships[cursor1y][cursor1x].stat > NOTHING);

                    if (playerships[cursor1y][cursor1x].shipnum > 0) {
                        playerships[cursor1y][cursor1x].stat = HIT;
                        compstate = HUNT;
                        hashit = true;
                        // The code minus CARRIER gives the health index, e.g. a submarine cell
                        // (code 6) maps to index 3, size 3, and loses 100/3 = 33.
                        health[playerships[cursor1y][cursor1x].shipnum - CARRIER] -= (100 /
                                (sizes[playerships[cursor1y][cursor1x].shipnum - CARRIER]));
                        if (health[playerships[cursor1y][cursor1x].shipnum - CARRIER] < 10)

                            health[playerships[cursor1y][cursor1x].shipnum - CARRIER] = 0;

                    } else
                        playerships[cursor1y][cursor1x].stat = MISS;
                    updateboard();

                    invalidate();
                    break;
                case HUNT:
                    // Neighbours are queued only when the previous shot hit, in the order up,
                    // down, right, left, so the left neighbour pops first. After a miss the code
                    // just takes the next queued cell.
                    if (playerships[cursor1y][cursor1x].stat == HIT) {
                        if (cursor1y > 0 && playerships[cursor1y - 1][cursor1x].stat == NOTHING)
                            push(cursor1x, cursor1y - 1);
                        if (cursor1y < 9 && playerships[cursor1y + 1][cursor1x].stat == NOTHING)
                            push(cursor1x, cursor1y + 1);
                        if (cursor1x < 9 && playerships[cursor1y][cursor1x + 1].stat == NOTHING)
                            push(cursor1x + 1, cursor1y);
                        if (cursor1x > 0 && playerships[cursor1y][cursor1x - 1].stat == NOTHING)
                            push(cursor1x - 1, cursor1y);
                    }

                    // With nothing queued the mode drops to FINDPROB, and the recursive call fires
                    // the heat-map shot during this same turn.
                    if (xstackptr == 0 && ystackptr == 0) {
                        compstate = FINDPROB;
                        return docompmove();
                    } else {
                        cursor1x = popx();
                        cursor1y = popy();
                        // A queued cell may have been fired at since it was pushed, or pushed
                        // twice. Recursing pops the next entry, and each call removes one entry,
                        // so this ends.
                        if (playerships[cursor1y][cursor1x].stat != NOTHING)
                            return docompmove();
                    }

                    if (playerships[cursor1y][cursor1x].shipnum > 0) {
                        playerships[cursor1y][cursor1x].stat = HIT;
                        hashit = true;

                        health[playerships[cursor1y][cursor1x].shipnum - CARRIER] -= (100 /
                                (sizes[playerships[cursor1y][cursor1x].shipnum - CARRIER]));
                        if (health[playerships[cursor1y][cursor1x].shipnum - CARRIER] < 10)

                            health[playerships[cursor1y][cursor1x].shipnum - CARRIER] = 0;
                    } else
                        playerships[cursor1y][cursor1x].stat = MISS;

                    break;
                case FINDPROB:
                    // count, for every cell, how many possible ship placements cover it
                    for (int i = 0; i < 10; i++)
                        for (int j = 0; j < 10; j++)
                            compcounts[i][j] = 0;
                    for (int shipnum = 0; shipnum < 5; shipnum++) {
                        for (int y = 0; y < 10; y++)
                            for (int x = 0; x < 10; x++) {
                                // Only names the direction flag passed to checkmiss.
                                boolean hor = true;
                                boolean ver = false;

                                if (x <= 10 - sizes[shipnum] && checkmiss(x, y, hor, sizes[shipnum]))
                                    for (int xx = 0; xx < sizes[shipnum]; xx++)
                                        compcounts[y][x + xx]++;

                                if (y <= 10 - sizes[shipnum] && checkmiss(x, y, ver, sizes[shipnum]))
                                    for (int yy = 0; yy < sizes[shipnum]; yy++)
                                        compcounts[y + yy][x]++;
                            }
                    }

                    int probhighest = findhighprob(compcounts);
                    boolean done = false;
                    // Scans rows top to bottom and columns left to right, fires at the first
                    // untouched cell holding the highest count, and leaves cursor1x/cursor1y there
                    // for HUNT; done breaks out of both loops.
                    for (cursor1y = 0; cursor1y < 10; cursor1y++) {
                        for (cursor1x = 0; cursor1x < 10; cursor1x++) {
                            if (compcounts[cursor1y][cursor1x] == probhighest && playerships[cursor1y][cursor1x].stat == NOTHING) {
                                if (playerships[cursor1y][cursor1x].shipnum > 0) {
                                    playerships[cursor1y][cursor1x].stat = HIT;
                                    compstate = HUNT;
                                    health[playerships[cursor1y][cursor1x].shipnum - CARRIER] -= (100 /
                                            (sizes[playerships[cursor1y][cursor1x].shipnum - CARRIER]));
                                    if (health[playerships[cursor1y][cursor1x].shipnum - CARRIER] < 10)
                                        health[playerships[cursor1y][cursor1x].shipnum - CARRIER] = 0;
                                    hashit = true;
                                } else
                                    playerships[cursor1y][cursor1x].stat = MISS;
                                done = true;
                                break;
                            }


                        }
                        if (done)
                            break;

                    }
                    updateboard();
                    invalidate();
                    break;


            }
            // Runs after every shot so that the next heat map and checkmiss treat sunk ships'
            // cells as blocked.
            checksinks();
            return hashit;
        }

        /**
         * Returns COMPWIN, PLYRWIN, BOTHWIN or DRAW, or 0 if play continues. 17 is the total ship
         * length, counted as HIT or SINK on the player's grid and as HIT on the computer's grid,
         * where SINK is never set. A grid with all 100 cells fired at is tested first, so it gives
         * DRAW even when 17 hits were also reached.
         */
        int whowon() {
            int cntcomp = 0;
            int cntplyr = 0;
            int result = 0;


            for (int y = 0; y < 10; y++)

                for (int x = 0; x < 10; x++) {
                    if (playerships[y][x].stat == HIT || playerships[y][x].stat == SINK)
                        cntcomp++;
                }
            for (int y = 0; y < 10; y++)

                for (int x = 0; x < 10; x++) {
                    if (compships[y][x].stat == HIT)
                        cntplyr++;
                }
            int plyrtouched = 0;
            int comptouched = 0;
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++) {
                    if (playerships[y][x].stat > NOTHING) comptouched++;
                    if (compships[y][x].stat > NOTHING) plyrtouched++;
                }
            if (plyrtouched == 100 || comptouched == 100) result = DRAW;

            else if (cntcomp == 17 && cntplyr == 17) result = BOTHWIN;
            else if (cntcomp == 17) result = COMPWIN;
            else if (cntplyr == 17) result = PLYRWIN;

            return result;
        }

        /**
         * Recomputes the player grid's collision flags from the ships' own coordinates rather than
         * from cell.shipnum. That is needed because updateboard lets a later ship overwrite an
         * earlier one, so an overlapped cell holds only one code. A cell covered by two or more
         * ships is flagged.
         */
        void collision() {
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++) {

                    playerships[y][x].collision = false;
                    int colcount = 0;


                    for (int shnum = 0; shnum < 5; shnum++) {
                        if (player[shnum].isHorizontal) {
                            for (int idx = 0; idx < player[shnum].size; idx++) {
                                if (player[shnum].x + idx == x && player[shnum].y == y)
                                    colcount++;
                            }
                        } else {
                            for (int idx = 0; idx < player[shnum].size; idx++) {
                                if (player[shnum].y + idx == y && player[shnum].x == x)
                                    colcount++;
                            }
                        }
                    }
                    if (colcount > 1)
                        playerships[y][x].collision = true;
                }
        }

        /**
         * True if any player cell is flagged as overlapped; this blocks both the next and fire
         * buttons during placement.
         */
        boolean countcollisions() {
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++) {
                    if (playerships[y][x].collision)
                        return true;

                }
            return false;
        }

        GestureDetector detector;

        /**
         * Every event goes to the gesture detector and is consumed, so onDown sees each press.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            detector.onTouchEvent(e);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // All layout fields below are recomputed on every frame from the current view size.
            super.onDraw(canvas);

            Log.d("resolution: ", getWidth() + "x" + getHeight());

            if (getHeight() > getWidth()) {
                Log.d("resolution", "protrait");
                STARTX = 5;
                STARTY = 5;
                // Cells fill the width inside 5-pixel margins, e.g. a width of 1080 gives
                // (1080-10)/10 = 107 pixels per cell.
                CELLSIZE = (getWidth() - STARTX * 2) / 10;
                LASTARTX = getWidth() / 2;
                // Controls start 12 cell heights down, which is below the 10-row grid plus a
                // two-row gap.
                LASTARTY = STARTY + CELLSIZE * 12;
                LAWIDTH = getWidth() / 10;
                LAHEIGHT = LAWIDTH * 2;
                RAWIDTH = LAWIDTH;
                RAHEIGHT = LAHEIGHT;
                RASTARTX = LASTARTX + LAWIDTH * 3;
                RASTARTY = LASTARTY;
                UAWIDTH = RAHEIGHT;
                UAHEIGHT = RAWIDTH;
                UASTARTX = LASTARTX + LAWIDTH * 2;
                UASTARTY = LASTARTY - LAHEIGHT / 2;
                DAWIDTH = UAWIDTH;
                DAHEIGHT = UAHEIGHT;
                DASTARTX = UASTARTX;
                DASTARTY = LASTARTY + LAHEIGHT / 2;

                RBX = getWidth() / 4;
                RBY = STARTY + CELLSIZE * 12;
                RBRADIUS = LAHEIGHT / 4;
                NX = getWidth() / 8;
                NY = STARTY + CELLSIZE * 12;
                NRADIUS = RBRADIUS;
                NGX = NX;
                NGY = NY + CELLSIZE * 2;
                NGRADIUS = RBRADIUS;
                FX = LASTARTX + LAWIDTH * 2;
                FY = UASTARTY + UAHEIGHT;
                FRADIUS = RBRADIUS;

                MX = getWidth() / 3;
                MY = getHeight() - RAHEIGHT;


            } else {
                // Integer division gives 5 pixels per full 1024 pixels of width, e.g. 5 for a
                // width of 1920 and 0 below 1024.
                STARTX = (getWidth() / 1024) * 5;
                STARTY = 5;
                // In landscape the grid is sized by the height and the controls sit to its right,
                // with fixed pixel sizes for the arrows and buttons.
                CELLSIZE = (getHeight() - STARTY * 2) / 10;
                LASTARTX = STARTX + CELLSIZE * 12;
                LASTARTY = getHeight() / 2;
                LAWIDTH = 40;
                LAHEIGHT = 80;
                RAWIDTH = LAWIDTH;
                RAHEIGHT = LAHEIGHT;
                RASTARTX = LASTARTX + LAWIDTH * 3;
                RASTARTY = LASTARTY;
                UAWIDTH = RAHEIGHT;
                UAHEIGHT = RAWIDTH;
                UASTARTX = LASTARTX + LAWIDTH * 2;
                UASTARTY = LASTARTY - LAHEIGHT / 2;
                DAWIDTH = UAWIDTH;
                DAHEIGHT = UAHEIGHT;
                DASTARTX = UASTARTX;
                DASTARTY = LASTARTY + LAHEIGHT / 2;

                RBX = STARTX + CELLSIZE * 12;
                RBY = getHeight() / 4;
                RBRADIUS = 20;
                NX = STARTX + CELLSIZE * 12;
                NY = getHeight() / 8;
                NRADIUS = RBRADIUS;
                NGX = NX;
                NGY = NY + getHeight() / 16;
                NGRADIUS = RBRADIUS;
                FX = LASTARTX + LAWIDTH * 2;
                FY = UASTARTY + UAHEIGHT;
                FRADIUS = 40;

                MX = getWidth() - 40;
                MY = getHeight() / 2;

            }
            Paint paint = new Paint();
            int x = 0;
            int y = 0;

            // Placement view: ship cells black, water gray, overlaps red. Cells of the selected
            // ship go gray while the blink flag is off. Each cell is a square inset by one pixel,
            // with a white ring and an inner disc drawn in the square's colour.
            if (gamestate == PLACESHIPS)
                for (int j = 0; j < 10; j++)
                    for (int i = 0; i < 10; i++) {

                        if (playerships[j][i].shipnum > 0)
                            paint.setColor(Color.BLACK);
                        else
                            paint.setColor(Color.GRAY);
                        if (playerships[j][i].collision)
                            paint.setColor(Color.RED);
                        if (playerships[j][i].shipnum == shipnums[shnum] && on == false)
                            paint.setColor(Color.GRAY);
                        x = STARTX + CELLSIZE * i;
                        y = STARTY + CELLSIZE * j;
                        canvas.drawRect(STARTX + CELLSIZE * i + 1, STARTY + CELLSIZE * j + 1, STARTX + CELLSIZE * i + CELLSIZE - 1, STARTY + CELLSIZE * j + CELLSIZE - 1, paint);
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, (CELLSIZE / 4), paint);

                        if (playerships[j][i].shipnum > 0)
                            paint.setColor(Color.BLACK);
                        else
                            paint.setColor(Color.GRAY);
                        if (playerships[j][i].collision)
                            paint.setColor(Color.RED);
                        if (playerships[j][i].shipnum == shipnums[shnum] && on == false)
                            paint.setColor(Color.GRAY);
                        canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, CELLSIZE / 4 - 4, paint);

                    }
            x = y = 0;
            // During the player's turn only shot results on the computer grid are shown: untouched
            // cells gray, misses gray with a black centre, hits solid black. Ship positions are
            // never drawn.
            if (gamestate == PLAYERMOVE || gamestate == SINK || gamestate == FINISHPLAYERMISS) {
                for (int j = 0; j < 10; j++)
                    for (int i = 0; i < 10; i++) {
                        if (compships[j][i].stat == NOTHING) {
                            paint.setColor(Color.GRAY);
                            x = STARTX + CELLSIZE * i;
                            y = STARTY + CELLSIZE * j;
                            canvas.drawRect(x + 1, y + 1, x + CELLSIZE - 1, y + CELLSIZE - 1, paint);
                            paint.setColor(Color.WHITE);
                            canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, (CELLSIZE / 4), paint);
                        }
                        if (compships[j][i].stat == MISS) {

                            x = STARTX + CELLSIZE * i;
                            y = STARTY + CELLSIZE * j;
                            paint.setColor(Color.GRAY);
                            canvas.drawRect(x + 1, y + 1, x + CELLSIZE - 1, y + CELLSIZE - 1, paint);
                            paint.setColor(Color.WHITE);
                            canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, (CELLSIZE / 4), paint);
                            paint.setColor(Color.BLACK);
                            canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, CELLSIZE / 4 - 4, paint);
                        }
                        if (compships[j][i].stat == HIT) {

                            x = STARTX + CELLSIZE * i;
                            y = STARTY + CELLSIZE * j;
                            paint.setColor(Color.BLACK);
                            canvas.drawRect(x + 1, y + 1, x + CELLSIZE - 1, y + CELLSIZE - 1, paint);
                            paint.setColor(Color.WHITE);
                            canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, (CELLSIZE / 4), paint);
                            paint.setColor(Color.BLACK);
                            canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, CELLSIZE / 4 - 4, paint);
                        }

                    }


            }
            // During the computer's turn and after the game ends, the player grid shows ships in
            // black and puts a black centre on every cell already fired at.
            if (gamestate == COMPMOVE || gamestate == FINISHCOMPMISS || gamestate == COMPHITEXPLODE || gamestate == GAMEDONE)
                for (int j = 0; j < 10; j++)
                    for (int i = 0; i < 10; i++) {

                        if (playerships[j][i].shipnum > 0)
                            paint.setColor(Color.BLACK);
                        else paint.setColor(Color.GRAY);
                        x = STARTX + CELLSIZE * i;
                        y = STARTY + CELLSIZE * j;
                        canvas.drawRect(x + 1, y + 1, x + CELLSIZE - 1, y + CELLSIZE - 1, paint);
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, (CELLSIZE / 4), paint);
                        if (playerships[j][i].stat > NOTHING) {
                            paint.setColor(Color.BLACK);
                            canvas.drawCircle(x + CELLSIZE / 2, y + CELLSIZE / 2, CELLSIZE / 4 - 4, paint);
                        }

                    }

            // Red crosshair on the target cell.
            if (gamestate == PLAYERMOVE) {
                x = STARTX + CELLSIZE * cursorx;
                y = STARTY + CELLSIZE * cursory;
                paint.setColor(Color.RED);
                canvas.drawLine(x + CELLSIZE / 2, y, x + CELLSIZE / 2, y + CELLSIZE, paint);
                canvas.drawLine(x, y + CELLSIZE / 2, x + CELLSIZE, y + CELLSIZE / 2, paint);

            }
            // Four yellow filled triangles for the arrow buttons. The left arrow's tip is at
            // (LASTARTX, LASTARTY) and the right arrow's tip is RAWIDTH to the right of its base.
            Path path;
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.FILL);

            path = new Path();
            int x1, y1, x2, y2, x3, y3;
            x1 = LASTARTX;
            y1 = LASTARTY;
            x2 = LASTARTX + LAWIDTH;
            x3 = x2;
            y2 = y1 - LAHEIGHT / 2;
            y3 = y1 + LAHEIGHT / 2;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x1, y1);
            canvas.drawPath(path, paint);
            path = new Path();
            x1 = RASTARTX;
            x2 = RASTARTX + RAWIDTH;
            x3 = x1;
            y1 = RASTARTY - RAHEIGHT / 2;
            y2 = y1 + RAHEIGHT / 2;
            y3 = y2 + RAHEIGHT / 2;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x1, y1);
            canvas.drawPath(path, paint);
            x1 = UASTARTX - UAWIDTH / 2;
            x2 = UASTARTX + UAWIDTH / 2;
            x3 = (x1 + x3) / 2;
            y1 = UASTARTY;
            y2 = y1;
            y3 = y1 - UAHEIGHT;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x1, y1);
            canvas.drawPath(path, paint);
            x1 = DASTARTX - DAWIDTH / 2;
            x2 = DASTARTX + DAWIDTH / 2;
            x3 = (x1 + x2) / 2;
            y1 = DASTARTY;
            y2 = y1;
            y3 = y1 + DAHEIGHT;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x1, y1);
            canvas.drawPath(path, paint);


            // Four red round buttons with labels drawn just below each circle.
            paint.setColor(Color.RED);
            canvas.drawCircle(RBX, RBY, RBRADIUS, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText("rotate", RBX - RBRADIUS, RBY + RBRADIUS + paint.getTextSize(), paint);
            paint.setColor(Color.RED);
            canvas.drawCircle(NX, NY, NRADIUS, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText("next", NX - NRADIUS, NY + NRADIUS + paint.getTextSize(), paint);
            paint.setColor(Color.RED);
            canvas.drawCircle(NGX, NGY, NGRADIUS, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText("new", NGX - NGRADIUS, NGY + NGRADIUS + paint.getTextSize(), paint);
            paint.setColor(Color.RED);
            canvas.drawCircle(FX, FY, FRADIUS, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText("fire", FX - FRADIUS, FY + FRADIUS + paint.getTextSize(), paint);

            // Explosion ring centred on the cell just hit: the computer's last shot or the
            // player's cursor. It grows by one cell of radius per tick.
            if (gamestate == COMPHITEXPLODE || gamestate == PLAYERHITEXPLODE) {
                if (gamestate == COMPHITEXPLODE) {
                    x = STARTX + CELLSIZE * cursor1x + CELLSIZE / 2;
                    y = STARTY + CELLSIZE * cursor1y + CELLSIZE / 2;
                }
                if (gamestate == PLAYERHITEXPLODE) {
                    x = STARTX + CELLSIZE * cursorx + CELLSIZE / 2;
                    y = STARTY + CELLSIZE * cursory + CELLSIZE / 2;
                }
                int srad = CELLSIZE * explodeindex;
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                canvas.drawCircle(x, y, srad, paint);

            }
            // Width 0 draws hairline strokes for the text that follows; the Paint is created anew
            // each frame, so its style does not carry over.
            paint.setStrokeWidth(0);
            // The handler sets at most one of these flags before entering GAMEDONE.
            if (gamestate == GAMEDONE) {
                paint.setColor(Color.BLACK);
                if (bothwin)
                    canvas.drawText("we both win!!!", MX, MY, paint);
                else if (compwin)
                    canvas.drawText("I have won!!!", MX, MY, paint);
                else if (plyrwin)
                    canvas.drawText("you have won!!!", MX, MY, paint);
                else if (draw)
                    canvas.drawText("draw!!!", MX, MY, paint);
            }
            // Health of the player's own ships, shown during the player's turn in 20-pixel rows
            // below MX/MY.
            if (gamestate == PLAYERMOVE || gamestate == SINK || gamestate == FINISHPLAYERMISS) {
                paint.setColor(Color.BLACK);
                canvas.drawText("aircraft carrier health:" + health[0] + "%", MX, MY + 20, paint);
                canvas.drawText("battleship health:" + health[1] + "%", MX, MY + 40, paint);
                canvas.drawText("cruiser health:" + health[2] + "%", MX, MY + 60, paint);
                canvas.drawText("submarine health:" + health[3] + "%", MX, MY + 80, paint);
                canvas.drawText("destroyer health:" + health[4] + "%", MX, MY + 100, paint);
            }
        }

        /**
         * Handles every press at touch-down. Each control test runs independently, so a point
         * inside several control areas triggers each of their actions in this order.
         */
        public class listener extends GestureDetector.SimpleOnGestureListener {
            public boolean onDown(MotionEvent e) {
                // These are the listener's x/y fields, which onScroll also adds to; every press
                // resets them to the touch point.
                x = e.getX();
                y = e.getY();
                if (checkleft(x, y)) {
                    if (gamestate == PLACESHIPS) {

                        // Moving left is allowed only while the ship's first cell is not already
                        // in column 0.
                        if (player[shnum].x > 0) {

                            player[shnum].x--;

                            updateboard();
                            collision();
                            invalidate();
                        }
                    } else if (gamestate == PLAYERMOVE) {
                        if (cursorx > 0) cursorx--;
                        // Each cursor move plays the ping sound; updatecompboard rewrites the
                        // computer grid from unchanged ship positions.
                        ping.start();
                        updatecompboard();
                        invalidate();

                    }
                }
                if (checkright(x, y)) {
                    if (gamestate == PLACESHIPS) {
                        if (player[shnum].isHorizontal) {
                            // A horizontal ship ends at x+size-1, which must stay at most 9, e.g.
                            // a 4-cell ship can move right up to x = 6, covering columns 6..9. A
                            // vertical ship only needs x below 9.
                            if (player[shnum].x < 10 - player[shnum].size) {

                                player[shnum].x++;

                                updateboard();
                                collision();
                                invalidate();
                            }
                        } else {
                            if (player[shnum].x < 9) {

                                player[shnum].x++;

                                updateboard();
                                collision();
                                invalidate();
                            }
                        }
                    } else if (gamestate == PLAYERMOVE) {
                        if (cursorx < 9) cursorx++;
                        ping.start();
                        updatecompboard();
                        invalidate();

                    }


                }

                if (checkup(x, y)) {
                    if (gamestate == PLACESHIPS) {

                        if (player[shnum].y > 0) {

                            player[shnum].y--;

                            updateboard();
                            collision();
                            invalidate();
                        }
                    } else if (gamestate == PLAYERMOVE) {
                        if (cursory > 0) cursory--;
                        ping.start();
                        updatecompboard();
                        invalidate();

                    }
                }

                if (checkdown(x, y)) {
                    if (gamestate == PLACESHIPS) {
                        if (player[shnum].isHorizontal) {
                            // Vertical bound mirrors the right arrow: a horizontal ship only needs
                            // y below 9, while a vertical one must end by row 9.
                            if (player[shnum].y < 9) {

                                player[shnum].y++;

                                updateboard();
                                collision();
                                invalidate();
                            }
                        } else {
                            if (player[shnum].y < 10 - player[shnum].size) {

                                player[shnum].y++;

                                updateboard();
                                collision();
                                invalidate();
                            }
                        }
                    } else if (gamestate == PLAYERMOVE) {
                        if (cursory < 9) cursory++;
                        ping.start();
                        updatecompboard();
                        invalidate();

                    }
                }

                // The ship rotates only if it still fits in the new direction, e.g. turning a
                // 5-cell ship vertical needs y at most 5. If it does not fit, nothing changes but
                // the grid is still redrawn.
                if (checkrotate(x, y) && gamestate == PLACESHIPS) {
                    if (player[shnum].isHorizontal) {
                        if (player[shnum].y <= 10 - player[shnum].size) {
                            player[shnum].isHorizontal = false;
                        }
                    } else {
                        if (player[shnum].x <= 10 - player[shnum].size) {
                            player[shnum].isHorizontal = true;
                        }
                    }
                    updateboard();
                    collision();
                    invalidate();
                }

                // Selection moves to the next ship only while no ships overlap, cycling 0..4.
                if (checknext(x, y))
                    if (!countcollisions()) {
                        if (shnum < 4) shnum++;
                        else shnum = 0;
                    }


                if (checknewgame(x, y))
                    dogame();

                // During placement, fire starts play only if no ships overlap. During the player's
                // turn it shoots the cursor cell if that cell is untouched, so firing again at a
                // used cell does nothing. A hit starts the explosion pause and a miss starts the
                // miss pause.
                if (checkfire(x, y)) {

                    if (gamestate == PLACESHIPS) {

                        if (!countcollisions())
                            gamestate = PLAYERMOVE;

                        invalidate();
                    } else if (gamestate == PLAYERMOVE) {
                        if (compships[cursory][cursorx].stat == NOTHING) {
                            if (compships[cursory][cursorx].shipnum > 0) {
                                compships[cursory][cursorx].stat = HIT;
                                gamestate = PLAYERHITEXPLODE;
                                invalidate();
                            } else {
                                compships[cursory][cursorx].stat = MISS;
                                gamestate = FINISHPLAYERMISS;
                                invalidate();
                            }


                        }
                    } else if (gamestate == PLAYERHITEXPLODE) {
                        // Once the pause counter reaches 5, fire hands the turn to the computer
                        // without waiting for the handler's next tick.
                        if (explodeindex >= 5) gamestate = COMPMOVE;
                    } else if (gamestate == FINISHPLAYERMISS) {
                        if (explodeindex >= 5) gamestate = COMPMOVE;

                    }
                }
                return true;
            }


            public boolean onDoubleTap(MotionEvent e) {
                Log.d("doubletap", "screen doubletapped");
                return true;
            }


            /**
             * Accumulated scroll distance; onDown overwrites these with each touch point.
             */
            float x, y;

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
                x = x + distX;
                y = y + distY;
                Log.d("scrolling", "scrolling to position" + x + " " + y);
                return true;
            }

            boolean checkleft(float x, float y) {
                // Accepts points inside the arrow's x range whose y lies in a wedge opening from
                // the tip at LASTARTX, with half-width growing LAHEIGHT/2 pixels per pixel of x.
                if (x > LASTARTX && x < LASTARTX + LAWIDTH && y > LASTARTY - (LAHEIGHT / 2) * (x - LASTARTX)
                        && y < LASTARTY + (LAHEIGHT / 2) * (x - LASTARTX)) {
                    Log.d("left button hit!!!", "left button hit!!!");
                    return true;
                } else return false;
            }

            boolean checkright(float x, float y) {

                // Integer slope RAHEIGHT/(RAWIDTH*2) is 1 in both layouts, e.g. 216/(108*2) in
                // portrait at width 1080. The allowed band narrows by one pixel per pixel from the
                // base toward the tip.
                if (x > RASTARTX && x < RASTARTX + RAWIDTH && y > RASTARTY - RAHEIGHT / 2 + (RAHEIGHT / (RAWIDTH * 2)) * (x - RASTARTX)
                        && y < RASTARTY + RAHEIGHT / 2 - (RAHEIGHT / (RAWIDTH * 2)) * (x - RASTARTX)) {
                    Log.d("right button hit!!!", "right button hit!!!");
                    return true;
                } else return false;
            }

            boolean checkup(float x, float y) {
                // Triangle test with its apex at (UASTARTX, UASTARTY-UAHEIGHT), widening one pixel
                // on each side per pixel down to the base row UASTARTY.
                if (y < UASTARTY && y > UASTARTY - UAHEIGHT && x > UASTARTX - (y - (UASTARTY - UAHEIGHT)) &&
                        x < UASTARTX + (y - (UASTARTY - UAHEIGHT))) {
                    Log.d("up button hit!!!", "up button hit!!!");

                    return true;
                } else return false;
            }

            boolean checkdown(float x, float y) {
                // Mirror of checkup: the band is widest at DASTARTY and narrows to a point at
                // DASTARTY+DAHEIGHT.
                if (y > DASTARTY && y < DASTARTY + DAHEIGHT && x > DASTARTX + (y - (DASTARTY + DAHEIGHT)) &&
                        x < DASTARTX - (y - (DASTARTY + DAHEIGHT))) {
                    Log.d("down button hit!!!", "down button hit!!!");
                    return true;
                } else return false;
            }

            boolean checkrotate(float x, float y) {

                // Round buttons register a touch whose distance from the centre is strictly less
                // than the radius.
                return Math.sqrt(((double) x - RBX) * ((double) x - RBX) + ((double) y - RBY) * ((double) y - RBY)) < RBRADIUS;
            }

            boolean checknext(float x, float y) {

                return Math.sqrt(((double) x - NX) * ((double) x - NX) + ((double) y - NY) * ((double) y - NY)) < NRADIUS;
            }

            boolean checknewgame(float x, float y) {

                return Math.sqrt(((double) x - NGX) * ((double) x - NGX) + ((double) y - NGY) * ((double) y - NGY)) < NGRADIUS;
            }

            boolean checkfire(float x, float y) {

                return Math.sqrt(((double) x - FX) * ((double) x - FX) + ((double) y - FY) * ((double) y - FY)) < FRADIUS;
            }
        }

        /**
         * Runs on the timer's background thread; it only flips the blink flag and posts an empty
         * message, so all game logic and drawing happen on the handler's thread.
         */
        private class ttask extends TimerTask {
            public void run() {
                if (on) {
                    on = false;
                } else {
                    on = true;
                }
                Message m = new Message();

                h.sendMessage(m);
            }
        }

        /**
         * Created as a field while the view is constructed in onCreate, so it handles messages on
         * the main thread. Each 250 ms tick advances the state machine by one step.
         */
        private class handler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                // During placement every tick just redraws for the blink and keeps the animation
                // counter at 0.
                if (gamestate == PLACESHIPS) {
                    explodeindex = 0;
                    invalidate();
                } else if (gamestate == PLAYERHITEXPLODE) {
                    // Sound starts on frame 0, frames 1..5 follow, and the tick that finds 5
                    // resets the counter and hands over to the computer; the pause lasts six
                    // ticks, about 1.5 s.
                    if (explodeindex == 0)
                        explode.start();
                    if (explodeindex < 5)
                        explodeindex++;
                    else {
                        explodeindex = 0;
                        gamestate = COMPMOVE;
                    }
                    invalidate();
                } else if (gamestate == COMPMOVE) {
                    // One computer shot per tick, then the result check; a win or draw overrides
                    // the hit animation.
                    boolean hit = docompmove();
                    if (whowon() > 0) {
                        switch (whowon()) {
                            case COMPWIN:
                                compwin = true;
                                break;
                            case PLYRWIN:
                                plyrwin = true;
                                break;
                            case DRAW:
                                draw = true;
                                break;
                            case BOTHWIN:
                                bothwin = true;
                                break;

                        }
                        gamestate = GAMEDONE;
                    } else if (hit)
                        gamestate = COMPHITEXPLODE;
                    else
                        gamestate = FINISHCOMPMISS;
                    invalidate();
                } else if (gamestate == COMPHITEXPLODE) {
                    // Same six-tick explosion pause after a computer hit, then control returns to
                    // the player.
                    if (explodeindex == 0)
                        explode.start();
                    if (explodeindex < 5)
                        explodeindex++;
                    else {
                        explodeindex = 0;
                        gamestate = PLAYERMOVE;
                    }
                    invalidate();
                } else if (gamestate == FINISHPLAYERMISS) {
                    // Silent six-tick pause after the player misses, then the computer moves.
                    if (explodeindex < 5)
                        explodeindex++;
                    else {
                        explodeindex = 0;
                        gamestate = COMPMOVE;
                    }
                    invalidate();
                } else if (gamestate == FINISHCOMPMISS) {
                    // Silent six-tick pause after the computer misses, then control returns to the
                    // player; ticks in PLAYERMOVE and GAMEDONE do nothing.
                    if (explodeindex < 5)
                        explodeindex++;
                    else {
                        explodeindex = 0;
                        gamestate = PLAYERMOVE;
                    }
                    invalidate();
                }


            }
        }
    }

    /**
     * One grid square: shipnum is 0 or a ship code 3..7, stat is NOTHING, HIT, MISS or SINK, and
     * collision flags overlaps during placement on the player's grid.
     */
    public class cell {
        int shipnum = 0;
        int stat = 0;
        boolean collision = false;
    }

    /**
     * A ship occupies size cells starting at (x, y) and running right when horizontal or down
     * otherwise; shipnum holds its code from shipnums.
     */
    public class ship {
        int size = 0;
        int x = 0;
        int y = 0;
        boolean isHorizontal = false;
        boolean isvisible = false;
        int shipnum = 0;

        ship() {
        }
    }
}
