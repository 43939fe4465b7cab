package dormerix.track;

/**
 * Integer fixed-point helpers: 4096 is 1.0, and an angle of 4096 is 1 degree.
 */
final class MathUtil
{
    /** cos and sin of each whole degree 0..359, times 4096. */
    public static final long cosTable[] = new long[360];
    public static final long sinTable[] = new long[360];

    static
    {
        for(int i = 0; i < 360; i++)
        {
            // Rounded to the nearest step, so cos 60 degrees is 2048.
            cosTable[i] = Math.round(Math.cos(Math.toRadians(i)) * 4096.0);
            sinTable[i] = Math.round(Math.sin(Math.toRadians(i)) * 4096.0);
        }
    }

    public static long abs(long v)
    {
        return v < 0L ? -v : v;
    }

    /**
     * v and the result are fixed point, so sqrt(4096) is 4096. Negative values give 0.
     */
    public static long sqrt(long v)
    {
        // The shift keeps the fixed-point scale: 4096 becomes 16777216, whose root is 4096.
        // Likewise 16384 (4.0) gives 8192 (2.0).
        return isqrt(v << 12);
    }

    private static long isqrt(long n)
    {
        if(n <= 0L)
            return 0L;
        // Newton's iteration from n downward. It stops once the estimate no longer falls, leaving
        // floor(sqrt(n)).
        long r = n;
        long next = (r + 1L) / 2L;
        while(next < r)
        {
            r = next;
            next = (r + n / r) / 2L;
        }
        return r;
    }

    /**
     * c is a fixed-point cosine; the result is 0..180 degrees (4096 a degree). Near 0 and 180
     * degrees the cosine is flat, so the angle is taken from the sine there.
     */
    public static long acos(long c)
    {
        long a = Math.min(abs(c), 4096L);
        long angle;
        // For |c| up to sin 45 degrees the angle is 90 degrees less asin(|c|). Above that it is
        // the asin of the sine, sqrt(1 - c^2). 0x5a000 is 90 degrees and 0x1000000 is 4096
        // squared.
        if(a <= sinTable[45])
            angle = 0x5a000L - asin(a);
        else
            angle = asin(isqrt(0x1000000L - a * a));
        // Negative cosines mirror: the angle is 180 degrees (0xb4000) less that of |c|.
        return c < 0L ? 0xb4000L - angle : angle;
    }

    /** s in 0..sin(45 degrees): the angle, read off the steep part of sinTable. */
    private static long asin(long s)
    {
        int d = 0;
        // Steps to the whole degree below s, then interpolates linearly. s = 2048 gives exactly 30
        // degrees, 0x1e000.
        while(d < 45 && sinTable[d + 1] <= s)
            d++;
        return ((long)d << 12) + ((s - sinTable[d]) << 12) / (sinTable[d + 1] - sinTable[d]);
    }
}
