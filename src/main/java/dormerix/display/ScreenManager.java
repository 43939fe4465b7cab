/*
 * Holds the one canvas and the current MenuScreen in statics. init creates the canvas, sizes the
 * menu layout and shows the canvas, and setScreen swaps the screen. Each key, tap and soft key
 * goes to the current screen. Then update relabels the soft keys if the language has changed and
 * repaints, so a screen change made by the handler shows at once.
 */
package dormerix.display;

import dormerix.core.GameApp;
import dormerix.menus.MenuScreen;
import dormerix.system.MenuLayout;
import dormerix.system.OptionsMenu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's canvas: paints the current screen and hands it the keys, the soft keys (as
 * onCommand(id, true)) and taps on its rows (as onCommand(1000 + row, false)).
 */
public final class ScreenManager extends Canvas implements CommandListener
{
    public static MenuScreen screen;
    private static ScreenManager canvas;
    private Command select;
    private Command back;
    /**
     * The language the soft keys were labelled in. The -1 forces labelling on the first update.
     */
    private int labelledLanguage = -1;

    public static void init(Display display)
    {
        canvas = new ScreenManager();
        canvas.setCommandListener(canvas);
        // The menu layout is taken from the canvas size once, at init.
        MenuLayout.setCanvasSize(canvas.getWidth(), canvas.getHeight());
        display.setCurrent(canvas);
    }

    public static void setScreen(MenuScreen menuscreen)
    {
        screen = menuscreen;
        if(canvas != null)
            canvas.update();
    }

    /** Repaints, and labels the soft keys anew when the language has changed. */
    private void update()
    {
        if(labelledLanguage != OptionsMenu.languageIndex)
        {
            // The old commands are removed first so the canvas never carries two pairs.
            if(select != null)
            {
                removeCommand(select);
                removeCommand(back);
            }
            select = new Command(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_SELECT"), Command.OK, 1);
            back = new Command(GameApp.texts.getText(OptionsMenu.languageIndex, "TID_BACK"), Command.BACK, 1);
            addCommand(select);
            addCommand(back);
            labelledLanguage = OptionsMenu.languageIndex;
        }
        repaint();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        // paint reads the static screen, so a screen must be set before the first paint.
        screen.paint(g);
    }

    protected void keyPressed(int key)
    {
        // Keys other than UP, DOWN and FIRE change nothing but still lead to a repaint.
        int action = getGameAction(key);
        if(action == UP)
            screen.moveSelection(-1);
        else
        if(action == DOWN)
            screen.moveSelection(1);
        else
        if(action == FIRE)
            screen.onSelect();
        update();
    }

    protected void pointerPressed(int x, int y)
    {
        // A tap outside the rows gives -1 and is ignored. Row n is sent as 1000 + n, so the second
        // row is sent as 1001.
        int row = screen.rowAt(y);
        if(row >= 0)
            screen.onCommand(1000 + row, false);
        update();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Any command other than back is sent as select.
        screen.onCommand(command == back ? MenuScreen.COMMAND_BACK : MenuScreen.COMMAND_SELECT, true);
        update();
    }
}
