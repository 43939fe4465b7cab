package dormerix.track;

final class Vector3
{
    public long x;
    public long y;
    public long z;

    /**
     * Scales the vector to length 4096 and returns the length it had (fixed point).
     */
    public final long normalize()
    {
        // Scales as Vector2.normalize does. A zero vector stays zero and returns 0.
        long len = MathUtil.sqrt((x * x) / 0x1000L + (y * y) / 0x1000L + (z * z) / 0x1000L);
        if(len != 0L)
        {
            x = (x * 0x1000L) / len;
            y = (y * 0x1000L) / len;
            z = (z * 0x1000L) / len;
        }
        return len;
    }
}
