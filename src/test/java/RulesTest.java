/*
 * Checks the rules that play rests on, apart from play itself. The phone is started once for the
 * whole class in phone(), and every test runs in that one MIDlet. Tests build a LevelLoader,
 * TileMap or RenderList directly, or call the private killEnemy by reflection on the running
 * canvas. Level rows are compared slot by slot, as the comments in the tests name them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on: reading levels and maps, the render list, and the kill score.
 */
public class RulesTest extends Phone
{
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
    }

    @Test
    public void levelLoaderReadsStartRowsAndCountsPerSection()
    {
        LevelLoader level = new LevelLoader(1, 6, 3, 160);
        assertEquals(20, level.startX);
        assertEquals(20, level.startY);
        // x, y, 0, health, interval (10 + speed 0) * 10, left, right, top, bottom, points, stage, type, damage
        assertArrayEquals(new int[] {100, 20, 0, 2, 100, -1000, 2000, 8, 48, 2, 1, 0, 1}, level.enemies[0]);
        // Slot 10 is the stage, so the sixth enemy row belongs to stage 6.
        assertEquals(6, level.enemies[5][10]);
        // food: x, y, amount, 1 while there, 0, type
        assertArrayEquals(new int[] {110, 50, 10, 1, 0, 0}, level.foods[0]);
        // item: x, y, 1 while free, damage, 0, type, 0
        assertArrayEquals(new int[] {100, 54, 1, 2, 0, 1, 0}, level.items[1]);
        // Each of the six sections counts one enemy; the first section also counts 2 and 1 in its
        // other slots.
        for (int i = 0; i < 6; i++) assertEquals(1, level.sectionCounts[i][0]);
        assertArrayEquals(new int[] {1, 2, 1}, level.sectionCounts[0]);
    }

    @Test
    public void anUnknownSubtypeIsSkippedAloneAndTheNextEntryRead()
    {
        // Level 9 holds an entry of subtype 7, which is reported on standard output and skipped,
        // and the food after it is still read.
        LevelLoader level = new LevelLoader(9, 6, 3, 160);
        assertEquals(40, level.startX);
        assertEquals(30, level.startY);
        assertArrayEquals(new int[] {30, 44, 5, 1, 0, 0}, level.foods[0]);
        assertPrinted("unknown subtype: 7");
    }

    @Test
    public void byte2shortReadsTheLowByteFirstAndWrapsNegative()
    {
        // Low byte first: 0x2C, 0x01 is 0x012C = 300. 0xFF, 0x7F is the largest short and 0x00,
        // 0x80 wraps to the smallest, and a single byte gives -1.
        assertEquals(300, LevelLoader.byte2short(new byte[] {0x2C, 0x01}));
        assertEquals(32767, LevelLoader.byte2short(new byte[] {(byte) 0xFF, 0x7F}));
        assertEquals(-32768, LevelLoader.byte2short(new byte[] {0x00, (byte) 0x80}));
        assertEquals(-1, LevelLoader.byte2short(new byte[] {0x05}));
    }

    @Test
    public void tileMapReadsItsHeaderAndDrawsEachTileFromTheStrip() throws Exception
    {
        TileMap map = new TileMap("/res/1");
        // The header gives 10 rows of 120 tiles, so data holds 1200 bytes.
        assertEquals(10, map.height);
        assertEquals(120, map.width);
        assertEquals(1200, map.data.length);
        // toUnsigned maps byte -1 to 255, so tile indexes above 127 stay positive.
        assertEquals(255, map.toUnsigned((byte) -1));
        map.drawScrolled(Image.createImage(128, 80).getGraphics(), 0, 0);
        int[] tile = new int[3];
        // Three pixels of the drawn buffer are checked against fixed colours from the tile strip.
        map.buffer.getRGB(tile, 0, 1, 1, 1, 1, 1);
        map.buffer.getRGB(tile, 1, 1, 9, 30, 1, 1);
        map.buffer.getRGB(tile, 2, 1, 1, 30, 1, 1);
        assertArrayEquals(new int[] {0x5A8C5A, 0x3C643C, 0x1E3C1E}, new int[] {tile[0] & 0xFFFFFF, tile[1] & 0xFFFFFF, tile[2] & 0xFFFFFF});
        // A map that cannot be read leaves data null.
        assertNull(new TileMap("/res/8").data);
    }

    @Test
    public void renderListKeepsItsTwoVectorsAligned()
    {
        RenderList list = new RenderList();
        Sprite boy = new Sprite("/images/boy.png", 7);
        Sprite bad = new Sprite("/images/bad1.png", 7);
        ImageHolder back = new ImageHolder(null);
        list.addSprite(boy);
        list.insertObject(back, 0);
        list.insertObject(bad, 1);
        // Inserting at 9, past the end, adds nothing, so the size stays 3.
        list.insertObject(bad, 9);
        assertEquals(3, list.size());
        assertSame(back, list.getItem(0));
        assertSame(bad, list.getItem(1));
        // Removing index 0 shifts the rest down, leaving bad first and boy second.
        list.removeItemAt(0);
        assertSame(bad, list.getItem(0));
        assertSame(boy, list.getItem(1));
        list.removeItem(bad);
        assertSame(boy, list.getItem(0));
        assertEquals(-1, list.indexOf(bad));
    }

    @Test
    public void aKillScoresStrengthPlusTheWeaponsBonus() throws Exception
    {
        // play() reuses the phone started in phone(), and 0 then pauses the game before killEnemy
        // is invoked directly.
        GameCanvas g = play();
        press(KEY_0);
        Method kill = GameCanvas.class.getDeclaredMethod("killEnemy", int[].class, int.class);
        kill.setAccessible(true);
        // bare hands, then the brush, the pan, the racket and a type with no bonus
        int[] bonus = {50, 5, 25, 10, 0};
        // type -1 means carrying nothing; 0 to 3 give a held item of that type.
        for (int type = -1; type < 4; type++)
        {
            g.carrying = type >= 0;
            g.heldItem = 0;
            g.itemData = new int[][] {{0, 0, 0, 1, 0, type, 0}};
            // An enemy row with health -1, interval 150, points 4 and damage 5.
            int[] enemy = {60, 20, 0, -1, 150, 0, 0, 0, 0, 4, 1, 0, 5};
            int score = g.score;
            assertEquals(Boolean.TRUE, kill.invoke(g, enemy, 0));
            assertEquals(-2, enemy[3]);
            // killEnemy answers true and marks the enemy gone with -2; the score rises by 4 * 150
            // * 5 / 100 = 30 plus the bonus, for example 80 bare-handed.
            assertEquals(4 * 150 * 5 / 100 + bonus[type + 1], g.score - score);
        }
    }
}
