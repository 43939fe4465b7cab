package dormerix.track;

final class Vector2
{
    public long x;
    public long y;

    /**
     * Scales the vector to length 4096 and returns the length it had (fixed point).
     */
    public final long normalize()
    {
        // Each square is divided by 4096 before the sum, so the sum stays fixed point. (3, 4)
        // units gives a length of 5 units.
        long len = MathUtil.sqrt((x * x) / 0x1000L + (y * y) / 0x1000L);
        // A zero vector stays zero and returns 0.
        if(len != 0L)
        {
            x = (x * 0x1000L) / len;
            y = (y * 0x1000L) / len;
        }
        return len;
    }

    /**
     * The angle of v from the +y axis toward +x, 0..360 degrees in fixed point.
     */
    public static long angleOf(Vector2 v)
    {
        long len = MathUtil.sqrt((v.x * v.x) / 0x1000L + (v.y * v.y) / 0x1000L);
        if(len == 0L)
            return 0L;
        long angle = MathUtil.acos((v.y * 0x1000L) / len);
        // acos covers only 0..180, so vectors with x < 0 are reflected: (-1, 0) gives 90, then
        // 270. The test against 0 keeps the result below 360 (0x168000).
        if(v.x < 0L && angle != 0L)
            angle = 0x168000L - angle;
        return angle;
    }
}
