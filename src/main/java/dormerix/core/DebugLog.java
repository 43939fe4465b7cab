package dormerix.core;

/**
 * Prints debug messages with their level (2, 4 errors; 8, 16 information).
 */
public final class DebugLog
{
    /**
     * Prints "[level] message", for example "[4] Loading texts failed: /x".
     */
    public static void log(int level, String message)
    {
        System.out.println((new StringBuffer()).append('[').append(level).append("] ").append(message).toString());
    }
}
