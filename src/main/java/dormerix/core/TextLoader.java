/*
 * Reads a tab-separated UTF-8 text table from a resource into a map from each key to its row of
 * texts, one per language column, and looks texts up by language and key. load reads one character
 * at a time, cutting lines at a newline or the end of the stream and dropping carriage returns. On
 * a failure it logs the path and returns the loader with the lines read so far.
 */
package dormerix.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The text table: a UTF-8 file with one line a key, the key followed by its text in each
 * language, separated by tabs.
 */
public final class TextLoader
{
    public static int loadedLanguage = -1;
    private Hashtable texts = new Hashtable();
    private int languageCount;

    public static TextLoader load(String path, int language)
    {
        TextLoader loader = new TextLoader();
        try
        {
            InputStream in = loader.getClass().getResourceAsStream(path);
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                c = reader.read();
                // The end of the stream also closes a line, so a last line without a newline is
                // still stored.
                if(c == '\n' || c == -1)
                {
                    loader.addLine(line.toString());
                    line.setLength(0);
                } else
                if(c != '\r')
                    line.append((char)c);
            } while(c != -1);
            reader.close();
        }
        catch(Exception exception)
        {
            DebugLog.log(4, (new StringBuffer()).append("Loading texts failed: ").append(path).toString());
        }
        loadedLanguage = language;
        return loader;
    }

    private void addLine(String line)
    {
        Vector cells = new Vector();
        int start = 0;
        int tab;
        // Splits the line at each tab. For example, "K\tHello\tHallo" gives the cells K, Hello and
        // Hallo, stored as key K with the row {Hello, Hallo}.
        while((tab = line.indexOf('\t', start)) >= 0)
        {
            cells.addElement(line.substring(start, tab));
            start = tab + 1;
        }
        cells.addElement(line.substring(start));
        // A line without a tab, including an empty one, has no text and is skipped.
        if(cells.size() < 2)
            return;
        String row[] = new String[cells.size() - 1];
        for(int i = 0; i < row.length; i++)
            row[i] = (String)cells.elementAt(i + 1);
        texts.put(cells.elementAt(0), row);
        // languageCount follows the last row stored, not the widest one.
        languageCount = row.length;
    }

    /** The key itself stands in for a text the table lacks. */
    public String getText(int language, String key)
    {
        String row[] = (String[])texts.get(key);
        // language must be below the row's length, or the array access throws.
        return row == null ? key : row[language];
    }

    public int getLanguageCount()
    {
        return languageCount;
    }
}
