/*
 * Builds a six-piece track from a hand-written byte stream and checks its closed node loop,
 * positions on straights and arcs, sideways offsets, the climb velocity factor, view projection,
 * collision distances and clearing. Distances go to Track multiplied by UNIT and come back through
 * near, which divides by it.
 */
package dormerix.track;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class TrackTest
{
    /**
     * One track unit in fixed point, so a distance of 250 is passed as 250 * 4096.
     */
    private static final long UNIT = 0x1000L;
    private Track track = new Track();

    /**
     * A flat straight of 250 along +z with a scenery object at (10, 0, 60), a 180-degree arc of
     * length 150, a straight of 200 climbing 10, one of 200 descending 10, a 90-degree arc of
     * length 75 and a Bezier close.
     */
    @Before
    public void build()
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int pieces[][] = {
            { 0, 250, 0, 0, 0 }, { TrackPiece.TYPE_ARC, 150, 0, 180, 0 }, { 0, 200, 10, 0, 0 },
            { 0, 200, -10, 0, 0 }, { TrackPiece.TYPE_ARC, 75, 0, 90, 0 }, { TrackPiece.TYPE_BEZIER, 0, 0, 0, 16 }
        };
        // Layout: a count byte, then per piece a type byte, shorts for length, climb and angle, a
        // byte, an object count byte and three shorts per object.
        out.writeByte(pieces.length);
        for(int i = 0; i < pieces.length; i++)
        {
            out.writeByte(pieces[i][0]);
            out.writeShort(pieces[i][1]);
            out.writeShort(pieces[i][2]);
            out.writeShort(pieces[i][3]);
            out.writeByte(pieces[i][4]);
            out.writeByte(i == 0 ? 1 : 0);
            if(i == 0)
            {
                out.writeShort(10);
                out.writeShort(0);
                out.writeShort(60);
            }
        }
        track.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private Vector3 position(long distance, long lateral)
    {
        Vector3 pos = new Vector3();
        track.findNodeAndPosition(distance * UNIT, lateral, null, pos, new Vector2());
        return pos;
    }

    private long factor(long distance)
    {
        return track.getVelocityFactor(distance * UNIT, 0L, null, new Vector2(), new Vector2());
    }

    private static void near(double expected, long actual, double tolerance)
    {
        assertEquals(expected, actual / (double)UNIT, tolerance);
    }

    @Test
    public void streamBuildsAClosedLoop()
    {
        TrackNode node = track.firstNode;
        int nodes = 0;
        do
        {
            // The 1000 cap ends the walk if the loop never returns to firstNode.
            assertTrue(node.next.prev == node);
            node = node.next;
            nodes++;
        } while(node != track.firstNode && nodes < 1000);
        assertTrue(node == track.firstNode);
        // the pieces are 875 long, and the gap the Bezier closes is 203 straight across
        assertTrue(track.trackLength > (875L + 203L) * UNIT);
        assertTrue(track.trackLength < (875L + 300L) * UNIT);
    }

    @Test
    public void arcContinuesTheStraightAndEndsAtItsDiameter()
    {
        // The radius is 150 / pi = 47.75, so 10 into the arc the angle is 0.21 rad, giving x =
        // 47.75 (1 - cos 0.21) = 1.05 and z = 250 + 47.75 sin 0.21 = 259.9; the arc ends 95.5
        // across.
        Vector3 early = position(260L, 0L);
        near(1.0, early.x, 0.5);
        near(259.8, early.z, 0.5);
        Vector3 end = position(400L, 0L);
        near(95.5, end.x, 0.5);
        near(250.0, end.z, 2.0);
    }

    @Test
    public void positionIsOffsetSidewaysFromTheTrack()
    {
        Vector3 pos = new Vector3();
        Vector2 dir = new Vector2();
        track.findNodeAndPosition(50L * UNIT, UNIT / 10L, null, pos, dir);
        near(15.0, pos.x, 0.05);
        near(50.0, pos.z, 0.01);
        assertEquals(UNIT, dir.y);
        // 500 is 100 into the climb, which runs back along -z after the arc, so the same offset
        // moves x 15 the other way.
        Vector3 back = position(500L, UNIT / 10L);
        near(95.5 - 15.0, back.x, 0.5);
    }

    @Test
    public void velocityFactorRisesOnlyOnAClimb()
    {
        // 410 is 10 into the climb that starts at 400, and 611 is 11 into the descent that starts
        // at 600.
        assertEquals(0L, factor(60L));
        assertTrue(factor(410L) > 0L);
        assertEquals(0L, factor(611L));
    }

    @Test
    public void viewProjectsNodesAndSceneryAhead()
    {
        RenderObject marker = new RenderObject();
        marker.z = 40L * UNIT;
        // sceneObjects holds the passed marker first, then the first piece's scenery, which sits
        // 10 to the side of the straight.
        TrackNode base = track.findNodeAndPosition(20L * UNIT, 0L, null, 300L * UNIT, new Vector2(), new RenderObject[] { marker }, 1);
        assertEquals(2, track.sceneObjects.size());
        assertTrue(track.sceneObjects.elementAt(0) == marker);
        RenderObject scenery = (RenderObject)track.sceneObjects.elementAt(1);
        near(10.0, scenery.viewX, 0.01);
        assertTrue(scenery.viewZ > marker.viewZ);

        Vector2 ahead = new Vector2();
        TrackNode before = Track.interpolateNode(30L * UNIT, base, ahead);
        assertTrue(before.viewZ <= 30L * UNIT && before.next.viewZ > 30L * UNIT);
        near(0.0, ahead.x, 0.01);
        // the eye is 5 above the track and pitched 12 degrees down: 30 ahead shows at 30 sin 12 - 5 cos 12
        near(1.35, ahead.y, 0.1);

        near(15.9, track.findCollisionDistance(0L, 0L, -10L * UNIT, 100L * UNIT, base), 0.5);
        assertEquals(-4096L, track.findCollisionDistance(0L, 0L, 30L * UNIT, 100L * UNIT, base));
    }

    @Test
    public void clearDropsNodesAndScenery()
    {
        TrackPiece first = track.firstNode.piece;
        // Filling sceneObjects first gives clear scenery to drop, and the piece kept from before
        // also loses its object.
        track.findNodeAndPosition(20L * UNIT, 0L, null, 300L * UNIT, new Vector2(), new RenderObject[0], 0);
        track.clear();
        assertNull(track.firstNode);
        assertEquals(0, track.sceneObjects.size());
        assertEquals(0, first.getObjectCount());
    }
}
