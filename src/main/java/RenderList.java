/*
 * Keeps the draw order of a scene in two index-aligned Vectors: the objects, and a tag per object,
 * "1" for a Sprite and "0" for anything else. getItem and drawAll treat "0" entries as
 * ImageHolder. drawAll paints in list order, so later entries cover earlier ones, and every add
 * and remove changes both Vectors at the same index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RenderList
{

    private Vector list = new Vector();
    private Vector types = new Vector();


    public void addSprite(Sprite s)
    {
        list.addElement(s);
        types.addElement("1");
    }

    /**
     * An out-of-range index is printed and both Vectors stay unchanged, as insertElementAt throws
     * before inserting.
     */
    public void insertObject(Object o, int index)
    {
        try
        {
            if (o instanceof Sprite)
            {
                list.insertElementAt(o, index);
                types.insertElementAt("1", index);
            }
            else
            {
                list.insertElementAt(o, index);
                types.insertElementAt("0", index);
            }
        }
        catch (Exception e)
        {
            System.out.println("insertObject err: " + e);
        }
    }

    /**
     * Matches by equals and returns -1 when the object is absent, which makes removeItem throw.
     */
    public int indexOf(Object o)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (o.equals(list.elementAt(i))) return i;
        }
        return -1;
    }

    public Object getItem(int i)
    {
        if (((String) types.elementAt(i)).compareTo("0") == 0)
            return (ImageHolder) list.elementAt(i);
        else return (Sprite) list.elementAt(i);
    }

    public void removeItem(Object item)
    {
        removeItemAt(indexOf(item));
    }

    public void removeItemAt(int i)
    {
        list.removeElementAt(i);
        types.removeElementAt(i);
    }

    public int size()
    {
        return list.size();
    }


    /**
     * Holders are drawn at the given offset and sprites at their own position; a sprite is skipped
     * while setOnScreen(false) has moved it away.
     */
    public void drawAll(Graphics g, int xOff, int yOff)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (((String) types.elementAt(i)).compareTo("0") == 0)
            	g.drawImage(((ImageHolder) list.elementAt(i)).getImage(), xOff, yOff, Graphics.LEFT | Graphics.TOP);
            else
            {
            	Sprite sp = (Sprite) list.elementAt(i);
            	if (sp.isOnScreen() == true) sp.draw(g, sp.getX(), sp.getY());
            }
        }
    }
}
