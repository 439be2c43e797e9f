import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public Image image = null;
  public byte useDirectDraw = 0;
  private int x = 0;
  private int y = 0;
  private int saveX = 0;
  private int width = 0;
  private int height = 0;
  private int frame = 0;

  /**
   * Frames are stacked vertically, so a 96 px image with 4 frames gives 24 px frames. A numFrames
   * of 0 throws ArithmeticException.
   */
  public Sprite (Image n, int numFrames) throws Exception // construct Sprite from image
  {
    image = n;
    width = n.getWidth();
    height = n.getHeight() / numFrames;
  }

  public Sprite (String filepath, int numFrames) // construct Sprite from image in file
  {
    // On any failure the image stays null and the size stays 0.
    try
    {
      image = Image.createImage(filepath);
      width = image.getWidth();
      height = image.getHeight() / numFrames;
    }
    catch (Exception e) {}
  }

  public int getFrame()
  {
    return frame;
  }

  public int getWidth()
  {
    return width;
  }

  public void setFrame(int n)
  {
    frame = n;
  }

  public void setPosition(int newX, int newY)
  {
    x = newX;
    saveX = x;
    y = newY;
  }

  public void setOnScreen(boolean on)
  {
    // x 32000 marks the sprite hidden; showing it restores the x from the last setPosition.
    if (on == true) x = saveX;
    else            x = 32000;	// move to nirvana
  }


  public boolean isOnScreen()
  {
      	if (x == 32000) return false;
      	else 	return true;
  }

  public int getY()
  {
    return y;
  }

  public int getX()
  {
    return x;
  }

  /**
   * The feet line, y plus the frame height: sprites with a lower one are drawn first.
   */
  public int getDepth()
  {
    return y + height;
  }


  public void draw(Graphics g, int xd, int yd)
  {
    // Clips to one frame and shifts the image up by frame*height so only that frame shows; a
    // nonzero useDirectDraw mirrors it horizontally.
    g.setClip(xd, yd, width, height); // need to add in graphics origin for drawing/clipping
    if (useDirectDraw == 0) g.drawImage(image, xd, yd - frame * height, Graphics.LEFT | Graphics.TOP);
    else DirectUtils.getDirectGraphics(g).drawImage(image, xd, yd - frame * height, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
    // Resets the clip to the full screen for later drawing.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
}
