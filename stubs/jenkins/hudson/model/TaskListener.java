// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.model;

import java.io.PrintStream;

/** Where a build writes its log. */
public interface TaskListener {
    /** @return the build log */
    PrintStream getLogger();
}
