// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package jenkins.util;

import hudson.model.BuildListener;
import hudson.model.TaskListener;

import java.io.PrintStream;

/** Lets a plain listener stand where a build listener is wanted. */
public final class BuildListenerAdapter implements BuildListener {
    private final TaskListener delegate;

    /** @param delegate the listener to write to */
    public BuildListenerAdapter(TaskListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public PrintStream getLogger() {
        return delegate.getLogger();
    }
}
