package dormerix.menus;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The base of the menus: a list of text items drawn in an area, the selected one marked.
 */
public class MenuScreen
{
    public static final int COMMAND_SELECT = 0;
    public static final int COMMAND_BACK = 1;
    /**
     * An index into items. moveSelection keeps it in range.
     */
    public int selectedItem = 0;
    /** Drawn above the items where a screen sets it. */
    protected String title;
    protected Vector items = new Vector();
    private int areaX;
    private int areaY;
    private int areaWidth;

    /**
     * Only x, y and width are kept. Each row's height comes from the font.
     */
    public final void setArea(int x, int y, int width, int height)
    {
        areaX = x;
        areaY = y;
        areaWidth = width;
    }

    public final void clearItems()
    {
        items.removeAllElements();
    }

    public final void addItem(String text)
    {
        items.addElement(text);
    }

    /**
     * Returns whether the screen acted. The base class acts on nothing.
     */
    public boolean onSelect()
    {
        return false;
    }

    public boolean onBack()
    {
        return false;
    }

    /**
     * A soft key selects or goes back; otherwise the id is 1000 plus the row to act on.
     */
    public boolean onCommand(int id, boolean softKey)
    {
        if(softKey)
            return id == COMMAND_BACK ? onBack() : onSelect();
        // For example, id 1002 selects row 2 before acting on it.
        selectedItem = id - 1000;
        return onSelect();
    }

    /** Moves the selection by step rows, wrapping at both ends. */
    public final void moveSelection(int step)
    {
        // Adding the size keeps the sum non-negative for negative steps. From 0 in 3 items, (0 - 1
        // + 3) % 3 is 2. The list must not be empty.
        selectedItem = (selectedItem + step + items.size()) % items.size();
    }

    /** The row drawn at height y, or -1. */
    public final int rowAt(int y)
    {
        // Division truncates toward zero, so a y just above areaY would give row 0. The y >= areaY
        // test rejects it.
        int row = (y - areaY) / rowHeight();
        return y >= areaY && row < items.size() ? row : -1;
    }

    private static int rowHeight()
    {
        // Adds four pixels of spacing. Text is drawn 2 pixels below the row top, centring it in
        // the row.
        return Font.getDefaultFont().getHeight() + 4;
    }

    public final void paint(Graphics g)
    {
        int h = rowHeight();
        int centre = areaX + areaWidth / 2;
        g.setColor(0xffffff);
        if(title != null)
            g.drawString(title, centre, areaY - h, Graphics.TOP | Graphics.HCENTER);
        for(int i = 0; i < items.size(); i++)
        {
            if(i == selectedItem)
            {
                g.setColor(0x3060c0);
                g.fillRect(areaX, areaY + i * h, areaWidth, h);
            }
            g.setColor(0xffffff);
            g.drawString((String)items.elementAt(i), centre, areaY + i * h + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
