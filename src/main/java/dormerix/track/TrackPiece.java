package dormerix.track;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One piece of a track: a straight (type 0), an arc or a closing Bezier, with its scenery.
 */
final class TrackPiece
{
    public static final int TYPE_ARC = 1;
    public static final int TYPE_BEZIER = 2;
    public int type;
    public long length;
    public long height;
    public long angle;
    public int segments;
    private Vector objects = new Vector();

    public final int getObjectCount()
    {
        return objects.size();
    }

    public final RenderObject getObject(int i)
    {
        return (RenderObject)objects.elementAt(i);
    }

    /**
     * Reads the type (byte), length, height and angle (shorts: whole units and degrees), the
     * Bezier segment count (byte), then the object count (byte) and each object's x, y, z
     * (shorts, whole units).
     */
    public final void deserialize(DataInputStream dis)
        throws IOException
    {
        // readByte is signed, so a type or count above 127 reads as negative.
        type = dis.readByte();
        // Length, height and angle stay in whole units and degrees. Only the objects are shifted
        // into fixed point here.
        length = dis.readShort();
        height = dis.readShort();
        angle = dis.readShort();
        segments = dis.readByte();
        // A negative count reads no objects.
        int n = dis.readByte();
        for(int i = 0; i < n; i++)
        {
            RenderObject obj = new RenderObject();
            // The shift makes fixed point: an x of 10 becomes 40960.
            obj.x = (long)dis.readShort() << 12;
            obj.y = (long)dis.readShort() << 12;
            obj.z = (long)dis.readShort() << 12;
            objects.addElement(obj);
        }
    }

    public final void clear()
    {
        // Removes only the objects. Type and sizes stay.
        objects.removeAllElements();
    }
}
