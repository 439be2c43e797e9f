import javax.microedition.lcdui.Image;

public class ImageHolder
{
  private Image image;

  public ImageHolder(Image i)
  {
    // A null image leaves the field null, and getImage returns null.
    if (i != null)
    {
      image = i;
      image.getWidth();
      image.getHeight();
    }
  }

  public Image getImage()
  {
    return image;
  }

}
