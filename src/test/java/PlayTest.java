/*
 * Plays level 1 through the harness, steering the canvas with real key presses and then checking
 * its fields, read directly or by reflection, and a few screen pixels. near and beat form the
 * fighting loop. beat polls until the enemy is alive and within reach, turns the boy towards it if
 * needed, strikes, and repeats until the enemy's health slot reads -2. is builds a poll condition
 * on an int field of the canvas named as a string, so holdUntil and waitFor can stop at exact
 * positions, stages and states. Some tests skip ahead by writing stage, scrollX, levelsDone or
 * state directly, then wait for the game to react.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Play through level 1 as it ships (start 20,20; one enemy a stage, health 2, damage 1; the brush
 * at 50,54, the pan at 100,54, lasagna at 110,50).
 */
public class PlayTest extends Phone
{
    static boolean near(int[] enemy, GameCanvas g)
    {
        // Reach is at most 22 pixels across and 6 up or down; for example, an enemy at 60,20 is in
        // reach of a boy at 40,24, being 20 and 4 away.
        return Math.abs(enemy[0] - g.posX) <= 22 && Math.abs(enemy[1] - g.posY) <= 6;
    }

    /**
     * Strikes enemy i, turned towards it, until it is gone; answers the health that the first
     * blow took.
     */
    static int beat(int i) throws Exception
    {
        GameCanvas g = game();
        // The row is the live one, so its slots change as the game runs; slot 3 is health and
        // becomes -2 once the enemy is gone.
        int[] enemy = g.enemyData[i];
        int blow = 0;
        // A 20 second limit makes a miss fail instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (enemy[3] != -2)
        {
            if (System.currentTimeMillis() > end) fail("the enemy is still there");
            // Only positive health can still be hit; otherwise, or when out of reach, the loop
            // just polls again.
            if (enemy[3] > 0 && near(enemy, g))
            {
                // The boy is turned when "enemy to the right" and "facing is 0" disagree: 6 turns
                // him right and 4 left, then 5 strikes.
                if (enemy[0] > g.posX != (g.facing == 0)) press(enemy[0] > g.posX ? KEY_6 : KEY_4);
                int health = enemy[3];
                press(KEY_5);
                // Only the first blow is measured, with health below zero counted as 0; health 2
                // then 1 gives 1.
                if (blow == 0) blow = health - Math.max(enemy[3], 0);
            }
            else Thread.sleep(20);
        }
        return blow;
    }

    static Callable<Boolean> is(final String field, final int value)
    {
        return new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The field is looked up by name on each poll, so a missing one throws
                // NoSuchFieldException and one that cannot widen to int throws
                // IllegalArgumentException.
                return GameCanvas.class.getDeclaredField(field).getInt(game()) == value;
            }
        };
    }

    @Test
    public void titleScreenSwingsLevelOnesTilesAndAKeyStartsIt() throws Exception
    {
        start();
        final GameCanvas g = titleScreen();
        waitFor("the tiles swung left", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // bgScroll passes -80 as the tiles swing one way; bgSpeed reaching 8 then shows
                // them heading back.
                return g.bgScroll < -80;
            }
        }, 10000);
        waitFor("the tiles swung right", is("bgSpeed", 8));
        // A fixed pixel colour and the map's 120 tile width confirm that level 1's map is what is
        // drawn.
        assertEquals(0xFAA01E, pixel(3, 51));
        assertEquals(120, g.tileMap.width);
        play();
        // The level starts the boy at 20,20 with one enemy of type 0 and the brush at x 50.
        assertEquals(20, g.posX);
        assertEquals(20, g.posY);
        assertEquals(1, g.enemyData.length);
        assertEquals(0, g.enemyData[0][11]);
        assertEquals(50, g.itemData[0][0]);
        assertEquals(1, g.foodData.length);
    }

    @Test
    public void walkingMovesTheBoyThenScrollsTheWorldToTheStagesEnd() throws Exception
    {
        start();
        final GameCanvas g = play();
        // One step moves two pixels, from 20 to 22.
        holdUntil(KEY_6, "a step right", is("posX", 22));
        // Holding RIGHT scrolls the world once the boy reaches x 62, and items then show shifted
        // left by scrollX.
        holdUntil(RIGHT, "the world scrolled", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return g.scrollX > 0;
            }
        });
        assertEquals(62, g.posX);
        assertEquals(50 - g.scrollX, g.itemData[0][0]);
        // At the stage's end the scroll stops at 36 and the boy walks on past 62.
        holdUntil(KEY_6, "the stage's end", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return g.posX > 62;
            }
        });
        assertEquals(36, g.scrollX);

        // Walking back scrolls the world first, 36 to 34, with the boy held at 44.
        holdUntil(LEFT, "the world scrolled back", is("scrollX", 34));
        assertEquals(44, g.posX);
        // Here 4 acts as LEFT, 2 as UP and 8 as DOWN, each moving two pixels a step.
        holdUntil(KEY_4, "a step left", is("scrollX", 32));
        holdUntil(KEY_2, "a step up", is("posY", 18));
        holdUntil(UP, "a step up", is("posY", 16));
        holdUntil(DOWN, "a step down", is("posY", 18));
        holdUntil(KEY_8, "a step down", is("posY", 20));
        // Further down, the world scrolls vertically to 14 with the boy held at y 48, so the item
        // at y 54 shows at 40.
        holdUntil(KEY_8, "the world scrolled down", is("scrollY", 14));
        assertEquals(48, g.posY);
        assertEquals(54 - 14, g.itemData[0][1]);
    }

    @Test
    public void aBlowThatFacesTheEnemyHurtsItAndAKillScoresBareHanded() throws Exception
    {
        start();
        final GameCanvas g = play();
        waitFor("the enemy close", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return near(g.enemyData[0], g);
            }
        }, 10000);
        // The blow struck after 4 turns the boy left leaves the enemy at health 2.
        press(KEY_4);
        press(KEY_5);
        assertEquals(2, g.enemyData[0][3]);
        // Bare hands take 1 health per blow.
        assertEquals(1, beat(0));
        // The kill scores points 2 * interval 100 * damage 1 / 100 = 2, plus 50 for bare hands.
        assertEquals(2 * 100 * 1 / 100 + 50, g.score);
    }

    @Test
    public void itemsArePickedUpSwappedAndStrikeWithTheirDamageAndBonus() throws Exception
    {
        start();
        final GameCanvas g = play();
        // y 26 is the line the items lie on; walking right along it reaches them.
        holdUntil(KEY_8, "the items' line", is("posY", 26));
        // Reaching the brush picks it up: heldItem becomes 0 and the brush's free slot goes to 0.
        holdUntil(KEY_6, "the brush", is("heldItem", 0));
        assertTrue(g.carrying);
        assertEquals(0, g.itemData[0][2]);
        // Walking onto the pan swaps: the brush is dropped behind the boy, free again, and the pan
        // is held.
        holdUntil(KEY_6, "the pan", is("heldItem", 1));
        assertEquals(1, g.itemData[0][2]);
        assertTrue(g.itemData[0][0] < g.posX);
        // The pan strikes for 2, its damage in the level row.
        assertEquals(2, beat(0));
        // With the pan's bonus of 25, the kill gives 2 + 25 = 27.
        assertEquals(2 * 100 * 1 / 100 + 25, g.score);
    }

    @Test
    public void lasagnaLowersTheDamageMeterAndGoes() throws Exception
    {
        start();
        final GameCanvas g = play();
        // Waits for the enemy to land a hit, so the meter is above zero before the lasagna.
        waitFor("a hit", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return g.foodEaten > 0;
            }
        }, 10000);
        beat(0);
        waitFor("stage 2", is("stage", 2));
        int meter = g.foodEaten;
        holdUntil(KEY_6, "the lasagna eaten", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return g.foodData[0][3] == 0;
            }
        });
        // Eating takes the lasagna's 10 off the meter, stopping at 0; e.g. a meter of 4 goes to 0.
        assertEquals(Math.max(0, meter - 10), g.foodEaten);
    }

    @Test
    public void hitsFillTheMeterTakeLivesEndTheGameAndAKeyStartsAgain() throws Exception
    {
        start();
        final GameCanvas g = play();
        waitFor("the first hit", is("foodEaten", 1), 10000);
        // Losing a life resets the meter, so it is at most 1 by the time lives drops to 1.
        waitFor("a life lost", is("lives", 1), 10000);
        assertTrue(g.foodEaten <= 1);
        waitFor("the game over", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return g.gameOver && g.state == 5;
            }
        }, 20000);
        // A key pressed straight after game over is ignored; after 3 seconds a key returns to
        // level 1's title screen with 2 lives and the score and levels reset.
        press(KEY_5);
        assertTrue(g.gameOver);
        Thread.sleep(3000);
        press(KEY_5);
        waitFor("level 1's title screen", is("state", 4));
        assertEquals(2, g.lives);
        assertEquals(0, g.score);
        assertEquals(0, g.levelsDone);
    }

    @Test
    public void aStagesLastEnemyBringsTheNextAndTheLastStageEndsTheLevel() throws Exception
    {
        start();
        final GameCanvas g = play();
        beat(0);
        waitFor("stage 2", is("stage", 2));
        // Stage 2's enemy sits at world x 250: its shown x plus scrollX.
        assertEquals(250, g.enemyData[0][0] + g.scrollX);

        // Before the last stage, with the view where its enemy is in reach.
        g.scrollX = 800;
        // With stage set to 5 the game moves on to 6 by itself, bringing the last stage's enemy
        // into reach at this scroll.
        g.stage = 5;
        waitFor("stage 6", is("stage", 6));
        beat(0);
        int score = g.score;
        int plays = plays();
        // Ending the level adds 100 to the score and plays one sound, and a fixed pixel checks
        // that the level-over screen is drawn.
        waitFor("the level over", is("levelsDone", 1));
        Thread.sleep(200);
        assertEquals(0x00C8C8, pixel(49, 27));
        waitFor("level 2's title screen", is("state", 4), 6000);
        assertEquals(score + 100, g.score);
        assertEquals(plays + 1, plays());
        play();
        // Level 2's enemy has type 2, in slot 11.
        assertEquals(2, g.enemyData[0][11]);
    }

    @Test
    public void afterLevelThreeReachingTheGirlWinsAndTheGameStartsAgain() throws Exception
    {
        start();
        final GameCanvas g = titleScreen();
        // levelsDone 2 with state 3 and a fresh stateTime leads back to a title screen, now for
        // the third level.
        g.levelsDone = 2;
        g.stateTime = 0;
        g.state = 3;
        titleScreen();
        play();
        // The third level's food starts at x 300.
        assertEquals(300, g.foodData[0][0]);

        g.scrollX = 700;
        g.stage = 5;
        waitFor("stage 6", is("stage", 6));
        beat(0);
        // After the last enemy, state 6 shows the girl; walking right to her gives state 7, plays
        // one sound, and restarts at level 1.
        waitFor("the girl", is("state", 6), 6000);
        Thread.sleep(200);
        assertEquals(0x00C800, pixel(41, 27));
        int plays = plays();
        holdUntil(KEY_6, "the girl reached", is("state", 7));
        assertEquals(plays + 1, plays());
        waitFor("level 1's title screen", is("state", 4), 6000);
        assertEquals(0, g.score);
        assertEquals(0, g.levelsDone);
    }

    @Test
    public void theHudFollowsScoreAndDamage() throws Exception
    {
        start();
        final GameCanvas g = play();
        waitFor("two hits", is("foodEaten", 6), 10000);
        // Pausing freezes the meter while its bar is measured.
        press(KEY_0);
        int meter = 0;
        while (pixel(1 + meter, 123) != 0x501414) meter++;
        // A full meter spans 95 pixels; for example, meter 6 of goal 20 gives 95 * 6 / 20 = 28.
        assertEquals(95 * g.foodEaten / g.foodGoal, meter);
        press(KEY_0);
        beat(0);
        // After the kill, the HUD raises highScore to the new score.
        waitFor("the high score", is("highScore", g.score));
    }

    @Test
    public void zeroAndHidingTheScreenPausePlay() throws Exception
    {
        start();
        final GameCanvas g = play();
        press(KEY_0);
        // 0 both pauses and suspends, and the enemy's x then stays put for half a second.
        assertTrue(g.paused && g.suspended);
        assertEquals(0xC8C800, pixel(63, 27));
        int x = g.enemyData[0][0];
        Thread.sleep(500);
        assertEquals(x, g.enemyData[0][0]);
        press(KEY_0);
        // 0 again resumes, and within half a second the enemy moves left.
        assertFalse(g.paused || g.suspended);
        Thread.sleep(500);
        assertTrue(g.enemyData[0][0] < x);

        // Showing another screen, as an incoming call would, pauses the game; shown again, it
        // stays paused until 0 is pressed.
        display().setCurrent(new Form("Call"));
        waitFor("the game hidden", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return g.paused && g.suspended;
            }
        });
        display().setCurrent(g);
        shown(g);
        press(KEY_0);
        assertFalse(g.paused || g.suspended);
    }
}
