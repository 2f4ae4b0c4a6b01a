/*
 * Forwards the SDK's messages to the Android log when their fixed level is high enough. Each call
 * checks its level against the priority, which can change, and logs under the one logTag with the
 * caller's tag put before the message.
 */
package jp.co.privonia.gnadsdk;

import android.util.Log;

/**
 * Writes the SDK's messages to android.util.Log under one tag, dropping those below the priority.
 */
class GNAdLogger
{
    private final String logTag;
    private int priority;

    GNAdLogger(String logTag, int priority)
    {
        this.logTag = logTag;
        this.priority = priority;
    }

    void setPriority(int priority)
    {
        this.priority = priority;
    }

    int getPriority()
    {
        return priority;
    }

    void i(String tag, String message)
    {
        // A message passes when its level is at least priority. With priority Log.WARN (5), an
        // INFO (4) message is dropped and a WARN message is logged.
        if (Log.INFO >= priority) Log.i(logTag, tag + " : " + message);
    }

    void w(String tag, String message)
    {
        if (Log.WARN >= priority) Log.w(logTag, tag + " : " + message);
    }

    void w(String tag, String message, Throwable t)
    {
        if (Log.WARN >= priority) Log.w(logTag, tag + " : " + message, t);
    }
}
