package dormerix.debug;

import dormerix.core.DebugLog;

/**
 * The track engine's name for the debug log; it hands on to DebugLog.
 */
public final class Log
{
    /**
     * Same output as DebugLog.log: "[level] message".
     */
    public static void write(int level, String message)
    {
        DebugLog.log(level, message);
    }
}
