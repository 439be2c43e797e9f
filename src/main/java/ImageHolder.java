/*
 * Wraps one Image that RenderList draws as a background layer.
 */
import javax.microedition.lcdui.Image;

public class ImageHolder
{
  private Image image;

  public ImageHolder(Image i)
  {
    if (i != null)
    {
      image = i;
    }
  }

  public Image getImage()
  {
    return image;
  }

}
