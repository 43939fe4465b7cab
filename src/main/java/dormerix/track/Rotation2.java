package dormerix.track;

/**
 * A 2D rotation kept as its cosine and sine (fixed point).
 */
final class Rotation2
{
    /**
     * Starts as the identity rotation: cos 1, sin 0.
     */
    private long cos = 0x1000L;
    private long sin;

    /**
     * Sets r so that apply turns a point relative to the viewer, (x, z), into (sideways, depth
     * along dir). dir is a unit vector (x, z) whose heading h gives (sin h, cos h).
     */
    public static void fromDirection(Vector2 dir, Rotation2 r)
    {
        r.cos = dir.y;
        r.sin = dir.x;
    }

    /** A plain rotation by a, in fixed-point degrees. */
    public final void setAngle(long a)
    {
        long deg = a >> 12;
        long frac = a & 0xfffL;
        // The double modulo maps negative degrees into 0..359, so -1 degree gives 359.
        int i = (int)(((deg % 360L) + 360L) % 360L);
        // Wraps so that 359.5 degrees interpolates toward 0.
        int j = i == 359 ? 0 : i + 1;
        // Linear between the two whole degrees, weighted by frac / 4096.
        cos = MathUtil.cosTable[i] + ((MathUtil.cosTable[j] - MathUtil.cosTable[i]) * frac) / 0x1000L;
        sin = MathUtil.sinTable[i] + ((MathUtil.sinTable[j] - MathUtil.sinTable[i]) * frac) / 0x1000L;
    }

    public final void apply(Vector2 in, Vector2 out)
    {
        // Both values are computed before out is written, so in and out may be the same vector.
        long x = (cos * in.x - sin * in.y) / 0x1000L;
        long y = (sin * in.x + cos * in.y) / 0x1000L;
        out.x = x;
        out.y = y;
    }
}
