// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.model;

/** Describes an extension to Jenkins' forms. */
public abstract class Descriptor<T> {
    /** @return the name shown in forms */
    public abstract String getDisplayName();
}
