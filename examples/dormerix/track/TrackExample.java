/*
 * Writes a five-piece track into a byte array in the layout TrackPiece.deserialize reads, loads it
 * into a Track and prints what the track reports: its length, whether its node list closes into a
 * loop, positions, directions and velocity factors at four distances, a sideways-shifted position,
 * the scenery seen from distance 20, a point ahead, a ray hit, and the state after clearing.
 * Distances go in as whole units shifted left by 12 and come out through units.
 */
package dormerix.track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds a small closed track from a stream and walks it. Distances are fixed point (4096 is one
 * unit); the output shows whole units.
 */
public final class TrackExample
{
    /**
     * The field widths must match TrackPiece.deserialize: a byte type, three shorts, then a byte
     * segment count. The caller writes the object-count byte after each piece.
     */
    static void piece(DataOutputStream out, int type, int length, int height, int angle, int segments)
        throws IOException
    {
        out.writeByte(type);
        out.writeShort(length);
        out.writeShort(height);
        out.writeShort(angle);
        out.writeByte(segments);
    }

    static String units(long v)
    {
        // Rounds to tenths of a unit. For example, 204800 (50 << 12) gives 204800 * 10 / 4096 =
        // 500, so 50.0, and 409 gives 0.9985, rounded to 1, so 0.1.
        return Double.toString(Math.round(v * 10.0 / 4096.0) / 10.0);
    }

    public static void main(String args[])
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading byte of 5, one for each of the five pieces written below.
        out.writeByte(5);
        piece(out, 0, 100, 0, 0, 0);
        out.writeByte(1);                       // one scenery object on the first straight
        out.writeShort(10);
        out.writeShort(0);
        out.writeShort(60);
        piece(out, TrackPiece.TYPE_ARC, 150, 0, 180, 0);
        // Each piece is followed by its object count, zero here.
        out.writeByte(0);
        piece(out, 0, 60, 10, 0, 0);            // climbs 10 units
        out.writeByte(0);
        piece(out, TrackPiece.TYPE_ARC, 75, -10, 90, 0);
        out.writeByte(0);
        // The Bezier piece carries no length, height or angle, only its 16 segments.
        piece(out, TrackPiece.TYPE_BEZIER, 0, 0, 0, 16);
        out.writeByte(0);

        Track track = new Track();
        track.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        System.out.println("track length: " + units(track.trackLength));
        // For a closed list, the node before the first links forward to the first again.
        System.out.println("loop closed: " + (track.firstNode.prev.next == track.firstNode));

        Vector3 pos = new Vector3();
        Vector2 dir = new Vector2();
        long at[] = { 50L, 175L, 250L, 280L };
        for(int i = 0; i < at.length; i++)
        {
            // Shifting by 12 turns whole units into fixed point, so 50 becomes 204800.
            track.findNodeAndPosition(at[i] << 12, 0L, null, pos, dir);
            long factor = track.getVelocityFactor(at[i] << 12, 0L, null, new Vector2(), new Vector2());
            System.out.println("at " + at[i] + ": position (" + units(pos.x) + ", " + units(pos.y) + ", " + units(pos.z)
                + "), direction (" + units(dir.x) + ", " + units(dir.y) + "), velocity factor " + units(factor));
        }
        // 0.1 lateral units is 15 world units to the side
        track.findNodeAndPosition(50L << 12, 0x1000L / 10L, null, pos, dir);
        System.out.println("at 50, 0.1 lateral units aside: position (" + units(pos.x) + ", " + units(pos.y) + ", " + units(pos.z) + ")");

        RenderObject marker = new RenderObject();
        marker.x = 0L;
        marker.z = 40L << 12;
        TrackNode base = track.findNodeAndPosition(20L << 12, 0L, null, 300L << 12, dir, new RenderObject[] { marker }, 1);
        System.out.println("view from 20: " + track.sceneObjects.size() + " scenery objects");
        for(int i = 0; i < track.sceneObjects.size(); i++)
        {
            // The cast is needed because elementAt returns Object.
            RenderObject obj = (RenderObject)track.sceneObjects.elementAt(i);
            System.out.println("  object at view (" + units(obj.viewX) + ", " + units(obj.viewY) + ", " + units(obj.viewZ) + ")");
        }
        Vector2 ahead = new Vector2();
        Track.interpolateNode(30L << 12, base, ahead);
        System.out.println("track 30 units ahead at view (" + units(ahead.x) + ", " + units(ahead.y) + ")");
        long hit = track.findCollisionDistance(0L, 0L, -(10L << 12), 100L << 12, base);
        System.out.println("a ray down to (-10, 100) meets the track at depth " + units(hit));

        track.clear();
        System.out.println("cleared: " + (track.firstNode == null));
    }
}
