import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// used to store game tile data
public class TileMap
{
    int width, height;	// width, height in tiles
    byte[] data;	// tile data array
    Image buffer = null; // buffer for scrolling
    Image backupBuffer = null; // backup buffer for scrolling
    int column; // column the buffer was rendered for
    int offset; // last scroll position
    Image tileImage;

    /**
     * Header: four bytes skipped, then height and width, each from the first byte of a two-byte
     * pair, then three more bytes, then width*height tile bytes in row-major order. Any exception
     * leaves data null.
     */
    TileMap(String filename) // constructor reads map data from file
    {
    	InputStream  is = null;
    	try
    	{
    		is = getClass().getResourceAsStream(filename + ".map");
    		byte in[] = new byte[2];
    		is.read(in, 0, 2);
    		is.read(in, 0, 2);
    		is.read(in, 0, 2);
    		height = toUnsigned(in[0]);
    		is.read(in, 0, 2);
    		width = toUnsigned(in[0]);
    		is.read(in, 0, 1);
    		is.read(in, 0, 2);
    		int dnLen = width * height;
    		// A zero width or height leaves data null.
    		if (dnLen > 0)
    		{
	    		data = new byte[dnLen];
	    		is.read(data, 0, data.length);
    		}
				is.close();
    		tileImage = Image.createImage(filename + ".png");
    		if (tileImage == null) System.out.println("Cannot load tiledImage " + filename + ".png");
    	} catch (Exception e) { data = null; }
    }

    // renders the whole buffer starting at the given column
    public void renderBuffer(int col)
    {
    	// The buffer holds 18 columns by 10 rows of 8 px tiles. col is zero or negative, so map
    	// column -col lands at buffer x 0; for example, col -3 puts map columns 3..20 at x 0..136.
    	int beg = - col * 8;
    	Graphics g = buffer.getGraphics();
    	for (int row = 0; row < 10; row++)
    	{
    		for (int col_l = -col; col_l < 18 - col; col_l++)
    		{
	    		g.setClip(col_l * 8 - beg, row *  8, 8,  8);
	    		// Row-major lookup, so width must be at least -col + 18.
	    		int index = toUnsigned(data[row * width + col_l]);
	    		// tileImage is a vertical strip of 8x8 tiles; shifting it up by index*8 inside the
	    		// clip shows tile index. Index 3 draws at row*8-24.
	    		g.drawImage(tileImage, col_l *  8 - beg , row *  8 - index *  8, Graphics.LEFT | Graphics.TOP);
	    		g.setClip(-8, 0, 144, 80);
    		}
    	}
    }


    // draw subrange of the TileData map, given top-left pixel coordinates
        // to be drawn at the gc's origin
    public void drawScrolled(Graphics g, int beg, int scrollX)
    {
      try
      {
        // Only zero or negative scroll positions are drawn. Java division truncates toward zero,
        // so beg -19 gives col -2 and offsetA -3.
        if (beg > 0) return;
        int col = beg / 8;
        int offsetA = beg % 8;
        // 2 extra columns for neighbouring margins
        if (buffer == null)
        {
          column = col;
          buffer = Image.createImage(144, 80);
          backupBuffer = Image.createImage(144, 80);
          renderBuffer(col);
        }
        else
        {
          Graphics bg = buffer.getGraphics();
          if (col != column)
          {
            int i = 0;
            int x = 0;
            // Both shifts copy through backupBuffer, as drawing the buffer onto itself is
            // undefined.
            Graphics b = backupBuffer.getGraphics();
            b.drawImage(buffer, 0, 0, 0); // copy buffer to backup buffer
            // A smaller beg than last time brings in higher map columns: shift left 8 px and paint
            // column 17-col at x 136.
            if (offset > beg) // scrolling to the right
            {
              i = 17 - col;
              x = 136;
              bg.drawImage(backupBuffer, -8, 0, 0);
            }
            else // scrolling to the left
            {
              i = -col;
              x = 0;
              // The left shift paints map column -col at x 0.
              bg.drawImage(backupBuffer, 8, 0, 0); // that later to the bigger buffer
            }
            for (int y = 0; y < 10; y++) // draw the new column to the buf
            {
              bg.setClip(x, y * 8, 8, 8);
              int index = toUnsigned(data[y * width + i]);
              bg.drawImage(tileImage, x,  y * 8 - index * 8, Graphics.LEFT | Graphics.TOP);
              bg.setClip(0, 0, 256, 80);
            }
            column = col;
          }
        }
        // With offsetA in -7..0, the buffer's left edge lands at x -15..-8.
        g.drawImage(buffer, offsetA - 8, 0, Graphics.LEFT | Graphics.TOP);
        // Remembered so the next call can tell the scroll direction.
        offset = beg;
      }
      catch (Exception e) {System.out.println("draw TileData err: " + e);}
    }

	/**
	 * Maps a signed byte to 0..255; -1 becomes 255.
	 */
	int toUnsigned(byte b)
	{
		return ((b + 256) % 256);
	}

}
