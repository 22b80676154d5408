// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.model;

/** A freestyle-style job. */
public abstract class AbstractProject {
}
