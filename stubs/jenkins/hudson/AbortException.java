// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson;

import java.io.IOException;

/** Stops a build with a message and no stack trace. */
public class AbortException extends IOException {
    /** @param message what went wrong */
    public AbortException(String message) {
        super(message);
    }
}
