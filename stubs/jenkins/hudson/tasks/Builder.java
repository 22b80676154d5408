// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.tasks;

/** A build step. */
public abstract class Builder {
}
