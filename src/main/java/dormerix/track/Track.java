/*
 * Builds a 3D race track from deserialized pieces and then answers per-frame queries about
 * positions along it. The track is a doubly linked ring of TrackNode; straight, arc and closing
 * Bezier pieces each append sampled nodes, and the last piece links back to firstNode. Each node
 * then gets a velocity factor, and quarter-track nodes are stored as search starts. deserialize
 * must run first, since every lookup walks the nodes it builds. The query methods reuse the same
 * scratch vectors, so each call overwrites values the previous one left there. Coordinates are
 * fixed point with 4096 as 1.0, and angles are degrees times 4096.
 */
package dormerix.track;

import dormerix.debug.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class Track
{

    private Vector3 scratchDir3;
    private Vector2 scratchDir2;
    /**
     * Pieces touched by the nodes projected in the current frame, rebuilt on each camera update.
     */
    private Vector pieceList;
    /**
     * Horizontal rotation built from the view direction; it turns world offsets into view space.
     */
    private Rotation2 projector;
    private Vector2 scratchVec;
    private Vector2 resultVec;
    private Vector3 originVec;
    /**
     * Second rotation, set to smoothedOffset, that tilts the (viewY, viewZ) plane after the
     * horizontal projection.
     */
    private Rotation2 rotator;
    /**
     * Extra objects followed by the objects of every visible piece, all projected into view space
     * on each camera update.
     */
    public Vector sceneObjects;
    public static boolean trackReady = false;
    public static int selectedIndex = -1;
    public long distance;
    public int count;
    public int indices[];
    public long distanceThirds[];
    /**
     * Straight pieces are sampled every 50 units; buildTrack shifts this by 12 bits into fixed
     * point.
     */
    private static long stepLength = 50L;
    private static long arcStep = 8192L;
    public long trackLength;
    public TrackNode firstNode;
    /**
     * Search start nodes, each three nodes before the first node past that fraction of
     * trackLength; computeSegmentFactors sets them.
     */
    private TrackNode quarterNode;
    private TrackNode halfNode;
    private TrackNode threeQuarterNode;
    private TrackPiece pieces[];
    /**
     * Signed pitch angle of the current segment, written by the position lookup and limited by the
     * smoothing step.
     */
    private long curveOffset;
    /**
     * 0x3e8000 (1000 degrees) marks "not yet set", so the first camera update copies curveOffset
     * instead of blending.
     */
    public long smoothedOffset;
    /**
     * Last frame's view direction; initStartNode sets it to -409600 so the first frame skips
     * blending.
     */
    public Vector2 smoothedDirection;

    public Track()
    {
        curveOffset = 0L;
        smoothedOffset = 0x3e8000L;
        scratchDir3 = new Vector3();
        scratchDir2 = new Vector2();
        pieceList = new Vector(3, 2);
        projector = new Rotation2();
        scratchVec = new Vector2();
        resultVec = new Vector2();
        originVec = new Vector3();
        rotator = new Rotation2();
        distance = 0L;
        count = 0;
        indices = null;
        distanceThirds = new long[2];
        sceneObjects = new Vector();
        smoothedDirection = new Vector2();
        firstNode = null;
    }

    /**
     * Walks from a start node to the node whose segment contains track distance px. Writes the
     * interpolated world point, shifted sideways by lateral, and the horizontal unit direction.
     * Also sets curveOffset. Returns null when the walk steps back past the first node.
     */
    public final TrackNode findNodeAndPosition(long px, long lateral, TrackNode guess, 
            Vector3 outWorld, Vector2 outDir)
    {
        TrackNode node = guess;
        // With no guess, start from the quarter node before px; the 200-unit margin makes sure the
        // chosen node lies behind px.
        if(node == null)
        {
            // start the search from the nearest quarter of the track
            if(px < trackLength / 4L + 200L * 1024L)
                node = firstNode;
            else
            if(px < trackLength / 2L + 200L * 1024L)
                node = quarterNode;
            else
            if(px < (3L * trackLength) / 4L + 200L * 1024L)
                node = halfNode;
            else
                node = threeQuarterNode;
        }
        do
        {
            // The walk only moves forward, so the start node may overshoot px by at most one node.
            if(node.distance > px)
            {
                node = node.prev;
                break;
            }
            // On the closed ring the last node's successor is firstNode at distance 0, so a
            // non-increasing distance ends the walk.
            if(node.next == null || node.next.distance <= node.distance)
                break;
            node = node.next;
        } while(true);
        if(node == null)
            return null;
        long segLen = px - node.distance;
        scratchDir3.x = node.next.x - node.x;
        scratchDir3.y = node.next.y - node.y;
        scratchDir3.z = node.next.z - node.z;
        scratchDir3.normalize();
        // segLen is a distance along the track; the unit direction scaled by 4096 is divided back
        // out.
        outWorld.x = node.x + (segLen * scratchDir3.x) / 0x1000L;
        outWorld.y = node.y + (segLen * scratchDir3.y) / 0x1000L;
        outWorld.z = node.z + (segLen * scratchDir3.z) / 0x1000L;
        outDir.x = node.next.x - node.x;
        outDir.y = node.next.z - node.z;
        outDir.normalize();
        // Builds the vector (height change, segment distance) and takes its angle to get the
        // segment's slope.
        scratchDir2.y = Math.abs(node.next.distance - node.distance);
        scratchDir2.x = node.next.y - node.y;
        scratchDir2.normalize();
        curveOffset = Vector2.angleOf(scratchDir2) - 0xc000L;
        // Folds angles above 180 degrees into the negative range so that curveOffset is signed.
        if(curveOffset > 0xb4000L)
            curveOffset -= 0x168000L;
        // Offsets the point sideways along (dir.y, -dir.x). With a unit dir of 4096, each lateral
        // unit moves it 150 units.
        outWorld.x += (lateral * 150L * outDir.y) / 0x1000L;
        outWorld.z += (lateral * 150L * -outDir.x) / 0x1000L;
        return node;
    }

    /**
     * Camera update for one frame. It locates px, smooths pitch and heading against the previous
     * frame, and projects nodes until viewRange. It then gathers extraObjects and every visible
     * piece's objects into sceneObjects and projects them too. The guess argument is not passed
     * on, because the lookup always restarts from a quarter node.
     */
    public final TrackNode findNodeAndPosition(long px, long lateral, TrackNode guess, 
            long viewRange, Vector2 outDir, RenderObject extraObjects[], int extraCount)
    {
        TrackNode base;

        if((base = findNodeAndPosition(px, lateral, null, originVec, outDir)) == null)
            return null;
        if(smoothedOffset == 0x3e8000L)
            smoothedOffset = curveOffset;
        else
        {
            // Brings a stored 0..360 value back to signed form before comparing it with the signed
            // curveOffset.
            if(smoothedOffset > 0xb4000L)
                smoothedOffset -= 0x168000L;
            // Limits each frame's change to 12 degrees (0xc000). Example: smoothed 0 and curve 24
            // degrees give a curve of 12 degrees and a new smoothed value of 3 degrees.
            if(Math.abs(smoothedOffset - curveOffset) > 0xc000L)
            {
                if(curveOffset > smoothedOffset)
                    curveOffset = smoothedOffset + 0xc000L;
                else
                    curveOffset = smoothedOffset - 0xc000L;
            }
            smoothedOffset = (3L * smoothedOffset + curveOffset) / 4L;
            // Wraps the result into 0..360 degrees; the second correction handles values a full
            // turn out.
            if(smoothedOffset < 0L)
            {
                smoothedOffset += 0x168000L;
                if(smoothedOffset < 0L)
                    smoothedOffset += 0x168000L;
            } else
            if(smoothedOffset >= 0x168000L)
            {
                smoothedOffset -= 0x168000L;
                if(smoothedOffset >= 0x168000L)
                    smoothedOffset -= 0x168000L;
            }
            // Keeps the tilt within 30 degrees one way (0x1e000) and 40 the other (0x140000, i.e.
            // 320).
            if(smoothedOffset > 0xb4000L && smoothedOffset < 0x140000L)
                smoothedOffset = 0x140000L;
            if(smoothedOffset < 0xb4000L && smoothedOffset > 0x1e000L)
                smoothedOffset = 0x1e000L;
        }
        // Raises the eye 5 units above the track point.
        originVec.y += 20480L;
        // Averages the new heading with last frame's, but only once smoothedDirection holds a real
        // direction rather than the -409600 marker.
        if(smoothedDirection.x > -40960L)
        {
            outDir.x = (4096L * outDir.x + 4096L * smoothedDirection.x) / 8192L;
            outDir.y = (4096L * outDir.y + 4096L * smoothedDirection.y) / 8192L;
            outDir.normalize();
        }
        smoothedDirection.x = outDir.x;
        smoothedDirection.y = outDir.y;
        pieceList.removeAllElements();
        Rotation2.fromDirection(outDir, projector);
        TrackNode node = base;
        // Starts one node behind the base so that the segment under the camera is projected too.
        if(base.prev != null)
            node = node.prev;
        pieceList.addElement(node.piece);
        TrackPiece curPiece = node.piece;
        TrackNode start = node;
        long totalLen = 0L;
        // project the visible nodes into view space
        do
        {
            // Translates into camera space and rotates horizontally; height stays as the raw
            // difference in y.
            scratchVec.x = node.x - originVec.x;
            scratchVec.y = node.z - originVec.z;
            projector.apply(scratchVec, resultVec);
            node.viewX = resultVec.x;
            node.viewY = node.y - originVec.y;
            node.viewZ = resultVec.y;
            // Then rotates (viewY, viewZ) by the smoothed pitch.
            rotator.setAngle(smoothedOffset);
            scratchVec.x = node.viewY;
            scratchVec.y = node.viewZ;
            rotator.apply(scratchVec, resultVec);
            node.viewY = resultVec.x;
            node.viewZ = resultVec.y;
            // A piece is recorded again whenever the node sequence changes piece.
            if(node.piece != curPiece)
            {
                pieceList.addElement(node.piece);
                curPiece = node.piece;
            }
            // Stops past viewRange in depth or in summed segment length, at the end of an open
            // list, or after a full lap.
            if(node.viewZ > viewRange || totalLen > viewRange || node.next == null || node.next == start)
                break;
            node = node.next;
            totalLen += node.segmentLength;
        } while(true);
        sceneObjects.removeAllElements();
        for( int i=0 ; i<extraCount ; ++i )
            sceneObjects.addElement( extraObjects[i] );
        for(int i = 0; i < pieceList.size(); i++)
        {
            int objectCount = ((TrackPiece)pieceList.elementAt(i)).getObjectCount();
            for(int j = 0; j < objectCount; j++)
                sceneObjects.addElement( ((TrackPiece)pieceList.elementAt(i)).getObject(j) );

        }
        // Objects get the same two-stage projection as nodes, so both share one view space.
        for( int i=0, size=sceneObjects.size() ; i<size ; ++i )
        {
            RenderObject obj = (RenderObject)sceneObjects.elementAt(i);
            scratchVec.x = obj.x - originVec.x;
            scratchVec.y = obj.z - originVec.z;
            projector.apply(scratchVec, resultVec);
            obj.viewX = resultVec.x;
            obj.viewY = obj.y - originVec.y;
            obj.viewZ = resultVec.y;
            rotator.setAngle(smoothedOffset);
            scratchVec.x = obj.viewY;
            scratchVec.y = obj.viewZ;
            rotator.apply(scratchVec, resultVec);
            obj.viewY = resultVec.x;
            obj.viewZ = resultVec.y;
        }
        return base;
    }

    /**
     * Uses the same forward walk as the position lookup, but only in the x/z plane. Writes the
     * laterally offset position into outPos, as (x, z), and the direction into outDir. Returns the
     * mean velocityFactor of the base node and its next three nodes, which the closed ring
     * supplies. Returns 0x1000 when no node is found.
     */
    public final long getVelocityFactor(long px, long lateral, TrackNode guess, Vector2 outPos, Vector2 outDir)
    {
        TrackNode base;
  
        if(guess == null)
        {
            if(px < trackLength / 4L + 200L * 1024L)
              guess = firstNode;
            else
            if(px < trackLength / 2L + 200L * 1024L)
              guess = quarterNode;
            else
            if(px < (3L * trackLength) / 4L + 200L * 1024L)
              guess = halfNode;
            else
              guess = threeQuarterNode;
          }
        do
        {
          if(guess.distance > px)
          {
              guess = guess.prev;
            break;
          }
          if(guess.next == null || guess.next.distance <= guess.distance)
            break;
            guess = guess.next;
        } while(true);
        if(guess == null)
            base = null;
        else
        {
            long segLen = px - guess.distance;
            outDir.x = guess.next.x - guess.x;
            outDir.y = guess.next.z - guess.z;
            outDir.normalize();
            outPos.x = guess.x + (segLen * outDir.x) / 0x1000L;
            outPos.y = guess.z + (segLen * outDir.y) / 0x1000L;
            outPos.x += (lateral * 150L * outDir.y) / 0x1000L;
            outPos.y += (lateral * 150L * -outDir.x) / 0x1000L;
            base = guess;
        }
        if(base == null)
            return 0x1000L;
        else
            return (base.velocityFactor + base.next.velocityFactor + base.next.next.velocityFactor + base.next.next.next.velocityFactor) / 4L;
    }

    /**
     * Steps forward from start to the first node deeper than threshold, giving up after 60 steps.
     * It linearly interpolates viewX and viewY at that depth and returns the node before it.
     * Example: depths 100 and 300, threshold 200, viewX 0 and 40 give 20.
     */
    public static TrackNode interpolateNode(long threshold, TrackNode start, Vector2 outPos)
    {
        TrackNode node = start;
        int guard = 0;
        while(node.viewZ <= threshold)
        {
            node = node.next;
            if(++guard > 60)
              return null;
          }
        long prevX = node.prev.viewX;
        long prevY = node.prev.viewY;
        long prevVal = node.prev.viewZ;
        long nextX = node.viewX;
        long nextY = node.viewY;
        long nextVal = node.viewZ;
        outPos.x = ((nextX - prevX) * (threshold - prevVal) + prevX * (nextVal - prevVal)) / (nextVal - prevVal);
        outPos.y = ((nextY - prevY) * (threshold - prevVal) + prevY * (nextVal - prevVal)) / (nextVal - prevVal);
        return node.prev;
    }

    /**
     * Intersects the ray from (nx, 0) to (dy, dz) with each projected segment in the (viewY,
     * viewZ) plane. For the first hit lying on both, it returns the depth along the ray as
     * tParam*dz/4096. Returns -4096 for no hit, or once nodes lie beyond depth 900 (0x384000).
     */
    final long findCollisionDistance(long nx, long ny, long dy, long dz, TrackNode start)
    {
        TrackNode head = firstNode;
        if(start != null)
            head = start;
        TrackNode anchor = head;
        do
        {
            // Only tests segments that reach in front of the viewer and move away from it.
            if((head.viewZ >= 0L || head.next.viewZ >= 0L) && head.viewZ < head.next.viewZ)
            {
                long qx = head.viewY;
                long qy = head.viewZ;
                long rx = head.next.viewY;
                long ry = head.next.viewZ;
                // line through (nx, 0) and (dy, dz)
                long a1 = dz;
                long b1 = nx - dy;
                long c1 = -(a1 * nx) / 0x1000L;
                // line through the two segment ends
                long a2 = ry - qy;
                long b2 = qx - rx;
                long c2 = -(a2 * qx + b2 * qy) / 0x1000L;
                // Cramer's rule on a*x + b*y + c = 0. A zero determinant means the lines are
                // parallel, which counts as no hit.
                long det = (a1 * b2 - a2 * b1) / 0x1000L;
                long tParam;
                if(det == 0L)
                    tParam = -4096L;
                else
                {
                    long ix = (-c1 * b2 - -c2 * b1) / det;
                    long iy = (a1 * -c2 - a2 * -c1) / det;
                    // For vertical lines, the known x replaces the rounded solution.
                    if(qx == rx)
                        ix = qx;
                    if(nx == dy)
                        ix = nx;
                    if(!Intersector.isWithin(nx, 0L, dy, dz, ix, iy))
                        tParam = -4096L;
                    else
                    if(!Intersector.isWithin(qx, qy, rx, ry, ix, iy))
                        tParam = -4096L;
                    else
                    if(nx != dy)
                        tParam = (0x1000L * (ix - nx)) / (dy - nx);
                    else
                        tParam = (0x1000L * iy) / a1;
                }
                if(tParam >= 0L)
                    return (tParam * dz) / 0x1000L;
            }
            // The depth test looks at the current node before advancing; the walk ends on null or
            // on reaching the anchor again.
            if(head.viewZ > 0x384000L)
                return -4096L;
        } while((head = head.next) != null && head != anchor);
        return -4096L;
    }

    /**
     * Starts a new list with one node at the origin and zero length. It also resets
     * smoothedDirection to its no-blend marker.
     */
    private void initStartNode(long sx, long sy, long sz, TrackPiece piece)
    {
        firstNode = new TrackNode();
        firstNode.x = 0L;
        firstNode.y = 0L;
        firstNode.z = 0L;
        firstNode.distance = 0L;
        firstNode.next = null;
        firstNode.prev = null;
        firstNode.piece = piece;
        firstNode.velocityFactor = 0x1000L;
        trackLength = 0L;
        smoothedDirection.x = -409600L;
        smoothedDirection.y = -409600L;
    }

    /**
     * Counts nodes up to a null link or the return to firstNode; buildTrack calls this for each
     * piece, walking the whole list.
     */
    private int countNodes()
    {
        if(firstNode == null)
            return 0;
        int counter = 1;
        TrackNode iter;
        for(iter = firstNode; iter.next != null && iter.next != firstNode; iter = iter.next)
            counter++;

        return counter;
    }

    /**
     * Follows idx links from firstNode and returns null if an open list ends first.
     */
    private TrackNode nodeAt(int idx)
    {
        if(firstNode == null)
            return null;
        TrackNode it = firstNode;
        for(int i = 0; i != idx; i++)
        {
            it = it.next;
            if(it == null)
                return null;
        }

        return it;
    }

    private TrackNode lastNode()
    {
        if(firstNode == null)
            return null;
        TrackNode iter =firstNode;
        for(; iter.next != null && iter.next != firstNode; iter = iter.next);
        return iter;
    }

    /**
     * Appends a node after the node whose next link is null, so it only works on an open list. The
     * new distance is the running sum of segment lengths; each squared difference is scaled by
     * 4096 before the square root.
     */
    private TrackNode appendNode(long x, long y, long z)
    {
        if(firstNode == null)
            System.out.println("ERROR: m_pFirstTrackNode is null...");
        TrackNode tail = firstNode;
        for(; tail.next != null; tail = tail.next);
        long seg = MathUtil.sqrt(((x - tail.x) * (x - tail.x)) / 0x1000L + ((y - tail.y) * (y - tail.y)) / 0x1000L + ((z - tail.z) * (z - tail.z)) / 0x1000L);
        tail.next = new TrackNode();
        tail.next.x = x;
        tail.next.y = y;
        tail.next.z = z;
        tail.next.velocityFactor = 0x1000L;
        tail.next.distance = tail.distance + seg;
        tail.next.segmentLength = seg;
        tail.next.next = null;
        tail.next.prev = tail;
        trackLength = tail.next.distance;
        return tail.next;
    }

    // eased 0..4096 curve: cubic Bezier with control values 0, 0, 1, 1
    private static long bezierWeight(long t)
    {
        if(t <= 0L)
            return 0L;
        if(t >= 4096L)
            return 4096L;
        long tt = (t * t) / 4096L;
        long ttt = (t * tt) / 4096L;
        long inv = 4096L - t;
        long inv2 = (inv * inv) / 4096L;
        // Computes 3t²(1−t) + t³ at 4096² scale. Example: t 2048 gives tt 1024 and ttt 512, so the
        // result is 2048.
        long res = ((3L * tt * inv) << 12) / 4096L + (ttt << 12);
        return res / 0x1000L;
    }

    /**
     * Rebuilds the node list from pieces in order. Each piece continues from the last node's
     * direction and eases its height change over its span with bezierWeight. Afterwards it
     * recomputes trackLength across the closing link and assigns velocity factors. This requires a
     * piece to have closed the ring.
     */
    private void buildTrack()
    {
        System.out.println("CreateTrackFromPieces...");
        Log.write(16, "DeleteTrack();");
        firstNode = null;
        int total = pieces.length;
        for(int idx = 0; idx < total; idx++)
        {
            TrackPiece pc = pieces[idx];
            if(pc.type == 0)
            {
                // Straight piece: length and rise are converted to fixed point. Example: length
                // 120 gives nodes at 50, 100 and 120, because the last step is clamped to the
                // span.
                long span = pc.length << 12;
                long amp = pc.height << 12;
                int count = countNodes();
                if(count == 0)
                {
                    initStartNode(0L, 0L, 0L, pc);
                    count = 1;
                }
                long baseY = lastNode().y;
                long delta = stepLength << 12;
                long traveled = 0L;
                long factor = 0L;
                // The first straight piece runs along +z; later ones follow the horizontal
                // direction of the last segment.
                if(count == 1)
                {
                    do
                    {
                        traveled += delta;
                        if(traveled > span)
                            traveled = span;
                        factor = bezierWeight((4096L * traveled) / span);
                        TrackNode added = appendNode(0L, baseY + (factor * amp) / 4096L, traveled);
                        added.piece = pc;
                    } while(traveled < span);
                } else
                {
                    TrackNode prev = nodeAt(count - 2);
                    TrackNode last = nodeAt(count - 1);
                    Vector2 dir2 = new Vector2();
                    dir2.x = last.x - prev.x;
                    dir2.y = last.z - prev.z;
                    dir2.normalize();
                    do
                    {
                        traveled += delta;
                        if(traveled > span)
                            traveled = span;
                        factor = bezierWeight((4096L * traveled) / span);
                        long yVal = (factor * amp) / 4096L;
                        TrackNode added = appendNode(last.x + (dir2.x * traveled) / 4096L, last.y + yVal, last.z + (dir2.y * traveled) / 4096L);
                        added.piece = pc;
                    } while(traveled < span);
                }
            } else
            if(pc.type == TrackPiece.TYPE_ARC)
            {
                // Arc piece: turns by angle degrees in 2-degree steps, each advancing arcLen.
                // Example: length 90 and angle 90 give 45 steps of 2 units.
                long angle = pc.angle << 12;
                long span = pc.length << 12;
                long amp = pc.height << 12;
                // arcStep 8192 is 2 degrees per node.
                // distance covered by each angular step of the arc
                long arcLen = MathUtil.abs((span << 12) / ((angle << 12) / arcStep));
                int count = countNodes();
                long heading = 0L;
                if(count == 0)
                {
                    initStartNode(0L, 0L, 0L, pc);
                    count = 1;
                }
                if(count != 1)
                {
                    TrackNode prev2 = nodeAt(count - 2);
                    TrackNode last2 = nodeAt(count - 1);
                    Vector2 dir3 = new Vector2();
                    dir3.x = last2.x - prev2.x;
                    dir3.y = last2.z - prev2.z;
                    dir3.normalize();
                    heading = Vector2.angleOf(dir3);
                }
                // The loop stops once a step would pass endHeading, so the final heading equals
                // endHeading when the angle is a multiple of 2.
                long endHeading = heading + angle;
                TrackNode arcStartNode = nodeAt(count - 1);
                TrackNode lastAdded = nodeAt(count - 1);
                long swept = 0L;
                do
                {
                    swept += arcStep;
                    if(angle > 0L)
                    {
                        heading += arcStep;
                        if(heading > endHeading)
                            break;
                    } else
                    {
                        heading -= arcStep;
                        if(heading < endHeading)
                            break;
                    }
                    Vector2 rot = new Vector2();
                    // Converts the heading to a whole-degree table index, wrapping it once into
                    // 0..359.
                    int idx2 = (int)(heading / 4096L);
                    if(idx2 >= 360)
                        idx2 -= 360;
                    if(idx2 < 0)
                        idx2 += 360;
                    rot.x = MathUtil.sinTable[idx2];
                    rot.y = MathUtil.cosTable[idx2];
                    long factor = bezierWeight((4096L * swept) / Math.abs(angle));
                    long yVal = (factor * amp) / 4096L;
                    TrackNode added = appendNode(lastAdded.x + (rot.x * arcLen) / 4096L, arcStartNode.y + yVal, lastAdded.z + (rot.y * arcLen) / 4096L);
                    added.piece = pc;
                    // the arc reached the start node: close the loop
                    if(MathUtil.abs(added.x - firstNode.x) < 819L && MathUtil.abs(added.y - firstNode.y) < 819L && MathUtil.abs(added.z - firstNode.z) < 819L)
                    {
                        // The node that landed on the start is left out of the ring: its
                        // predecessor links directly to firstNode.
                        TrackNode rear = added.prev;
                        rear.next = firstNode;
                        firstNode.prev = rear;
                        long closeDist = MathUtil.sqrt((((rear.x - firstNode.x) * (rear.x - firstNode.x)) / 0x1000L + ((rear.z - firstNode.z) * (rear.z - firstNode.z)) / 0x1000L));
                        trackLength = rear.distance + closeDist;
                        break;
                    }
                    lastAdded = added;
                } while(true);
            } else
            if(pc.type == TrackPiece.TYPE_BEZIER)
            {
                // closes the track with a cubic Bezier from the last node back to the first
                int segCount = pc.segments;
                // A closing curve needs at least two nodes to get the incoming direction.
                int nodes = countNodes();
                if(nodes < 2)
                    continue;
                TrackNode anchor = lastNode();
                Vector3 p1 = new Vector3();
                p1.x = anchor.x;
                p1.y = anchor.y;
                p1.z = anchor.z;
                Vector3 p2 = new Vector3();
                p2.x = firstNode.x;
                p2.y = firstNode.y;
                p2.z = firstNode.z;
                Vector3 dirSeg = new Vector3();
                dirSeg.x = p2.x - p1.x;
                dirSeg.y = p2.y - p1.y;
                dirSeg.z = p2.z - p1.z;
                long segLen = dirSeg.normalize();
                Vector3 dir4 = new Vector3();
                dir4.x = p1.x - anchor.prev.x;
                dir4.y = p1.y - anchor.prev.y;
                dir4.z = p1.z - anchor.prev.z;
                dir4.normalize();
                // Control points sit 1638/4096 (about 0.4) of the gap along the last segment's
                // direction. They sit the same fraction back from firstNode's outgoing direction,
                // so the ring joins smoothly.
                dir4.x *= (1638L * segLen) / 0x1000L;
                dir4.x /= 4096L;
                dir4.y *= (1638L * segLen) / 0x1000L;
                dir4.y /= 4096L;
                dir4.z *= (1638L * segLen) / 0x1000L;
                dir4.z /= 4096L;
                dir4.x += p1.x;
                dir4.y += p1.y;
                dir4.z += p1.z;
                Vector3 p1r = new Vector3();
                p1r.x = p2.x - firstNode.next.x;
                p1r.y = p2.y - firstNode.next.y;
                p1r.z = p2.z - firstNode.next.z;
                p1r.normalize();
                p1r.x *= (1638L * segLen) / 0x1000L;
                p1r.x /= 4096L;
                p1r.y *= (1638L * segLen) / 0x1000L;
                p1r.y /= 4096L;
                p1r.z *= (1638L * segLen) / 0x1000L;
                p1r.z /= 4096L;
                p1r.x += p2.x;
                p1r.y += p2.y;
                p1r.z += p2.z;
                // Example: 8 segments give u = 512, 1024 … 4096.
                long delta = 0x1000 / segCount;
                for(long u = delta; u <= 0x1000L; u += delta)
                {
                    long uu = (u * u) / 0x1000L;
                    long uuu = (u * uu) / 0x1000L;
                    long invU = 4096L - u;
                    long invU2 = (invU * invU) / 0x1000L;
                    long invU3 = (invU * invU2) / 0x1000L;
                    long x = (invU3 * p1.x + 3L * u * invU2 * dir4.x / 4096L + 3L * uu * invU * p1r.x / 4096L + uuu * p2.x) / 4096L;
                    long y = (invU3 * p1.y + 3L * u * invU2 * dir4.y / 4096L + 3L * uu * invU * p1r.y / 4096L + uuu * p2.y) / 4096L;
                    long z = (invU3 * p1.z + 3L * u * invU2 * dir4.z / 4096L + 3L * uu * invU * p1r.z / 4096L + uuu * p2.z) / 4096L;
                    TrackNode added = appendNode(x, y, z);
                    added.piece = pc;
                    long dist = MathUtil.sqrt((((added.x - firstNode.x) * (added.x - firstNode.x)) / 0x1000L + ((added.z - firstNode.z) * (added.z - firstNode.z)) / 0x1000L));
                    // Once a sample lies within 30 units (0x1e000) horizontally of the start, it
                    // is dropped. Its predecessor closes the ring and its length is recorded.
                    if(dist <= 0x1e000L)
                    {
                        TrackNode rear = added.prev;
                        long closeDist = MathUtil.sqrt((((rear.x - firstNode.x) * (rear.x - firstNode.x)) / 0x1000L + ((rear.z - firstNode.z) * (rear.z - firstNode.z)) / 0x1000L));
                        trackLength = rear.distance + closeDist;
                        rear.next = firstNode;
                        firstNode.prev = rear;
                        firstNode.segmentLength = closeDist;
                        Log.write(16, "Trasa domknieta!!!");
                        break;
                    }
                }

            } else
            {
                Log.write(4, "Wrong track piece type!");
            }
        }

        // Uses firstNode.prev, so a closing piece must have linked the ring by now.
        trackLength = firstNode.prev.distance + MathUtil.sqrt((((firstNode.x - firstNode.prev.x) * (firstNode.x - firstNode.prev.x)) / 0x1000L + ((firstNode.z - firstNode.prev.z) * (firstNode.z - firstNode.prev.z)) / 0x1000L));
        Log.write(16, new StringBuffer().append("End - m_fTrackLength=").append(trackLength).toString());
        System.out.println("CalculateVelocityFactors...");
        computeSegmentFactors();
        System.out.println("...OK");
    }

    /**
     * Example: a distance of 300 stores thirds of 100 and 200.
     */
    final void setDistance(long d)
    {
        distance = d;
        distanceThirds[0] = distance / 3L;
        distanceThirds[1] = (2L * distance) / 3L;
    }

    /**
     * Sets the quarter search nodes and each node's velocityFactor. The factor comes from the
     * horizontal bend per unit of adjacent segment length plus a slope term. It is then scaled by
     * 2/3 and clamped to 0..2048.
     */
    private void computeSegmentFactors()
    {
        quarterNode = null;
        halfNode = null;
        threeQuarterNode = null;
        TrackNode cur = firstNode;
        do
        {
            boolean stop = cur.next == null || cur.next == firstNode;
            // Going three nodes back keeps the stored node safely before its quarter mark.
            if(quarterNode == null && cur.distance > trackLength / 4L)
                quarterNode = cur.prev.prev.prev;
            if(halfNode == null && cur.distance > trackLength / 2L)
                halfNode = cur.prev.prev.prev;
            if(threeQuarterNode == null && cur.distance > (3L * trackLength) / 4L)
                threeQuarterNode = cur.prev.prev.prev;
            if(cur.prev != null && cur.next != null)
            {
                Vector2 leftDir = new Vector2();
                leftDir.x = cur.x - cur.prev.x;
                leftDir.y = cur.z - cur.prev.z;
                long leftLen = leftDir.normalize();
                Vector2 rightDir = new Vector2();
                rightDir.x = cur.next.x - cur.x;
                rightDir.y = cur.next.z - cur.z;
                long rightLen = rightDir.normalize();
                long dot = (leftDir.x * rightDir.x + leftDir.y * rightDir.y) / 0x1000L;
                // bend angle between the incoming and outgoing segments
                long bend = MathUtil.acos(dot);
                // Folds the bend into 0..180 degrees.
                if(bend > 0xb4000L)
                    bend = 0x168000L - bend;
                long score = 0x1000L * MathUtil.abs(bend) / (rightLen + leftLen);
                cur.velocityFactor = MathUtil.abs(score);
                Vector2 outDir = new Vector2();
                // Slope angle of (height change, |z change|); angles above 200 degrees (0xc8000)
                // are made negative.
                outDir.y = Math.abs(cur.next.z - cur.z);
                outDir.x = cur.next.y - cur.y;
                outDir.normalize();
                long ang = Vector2.angleOf(outDir);
                if(ang > 0xc8000L)
                    ang -= 0x168000L;
                long addSpeed;
                // Rising slopes add their angle divided by 180, falling ones subtract it divided
                // by 120.
                if(ang > 0L)
                    addSpeed = ang / 180L;
                else
                    addSpeed = ang / 120L;
                cur.velocityFactor += addSpeed;
                cur.velocityFactor <<= 1;
                cur.velocityFactor /= 3L;
                if(cur.velocityFactor > 2048L)
                    cur.velocityFactor = 2048L;
                if(cur.velocityFactor < 0L)
                    cur.velocityFactor = 0L;
            }
            if(stop)
                break;
            cur = cur.next;
        } while(true);
    }

    /**
     * Reads a signed byte for the piece count, lets each piece read itself in order, then builds
     * the track. This must precede any lookup.
     */
    public final void deserialize(DataInputStream dis)
        throws IOException
    {
        System.out.println("Track.deSerialize");
        System.out.println("int bTrackPieces = (int)dis.readByte();");
        int bTrackPieces = dis.readByte();
        System.out.println("...OK");
        pieces = new TrackPiece[bTrackPieces];
        for(int i = 0; i < bTrackPieces; i++)
        {
            System.out.println((new StringBuffer()).append("deSerialize piecetrack ").append(i + 1).append(" / ").append(bTrackPieces).toString());

            pieces[i] = new TrackPiece();
            pieces[i].deserialize(dis);
        }

        Log.write(16, "Track pieces deserialized from stream. ");
        buildTrack();
    }

    public final void clear()
    {
        quarterNode = null;
        halfNode = null;
        threeQuarterNode = null;
        sceneObjects.removeAllElements();
        // Clears and drops every piece before the nodes are unlinked.
        int ptotal = pieces.length;
        for(int idx = 0; idx < ptotal; idx++)
        {
            pieces[idx].clear();
            pieces[idx] = null;
        }

        pieces = null;
        TrackNode start = firstNode;
        // Walks the ring until it returns to firstNode, clearing prev and piece links; this relies
        // on the closed ring that buildTrack produces.
        TrackNode runner = start;
        // unlink the circular node list
        while (true)
        {
            runner.prev = null;
            runner = runner.next;
            runner.piece = null;
            runner.prev = null;
            if( runner==start )
            {
                break;
            }
        }
        // runner is firstNode here, so only its next link is cut before the list is released.
        runner.next = null;
        firstNode = null;
    }
}
