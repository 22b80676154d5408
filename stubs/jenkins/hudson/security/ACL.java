// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.security;

/** Access control. */
public final class ACL {
    /** Who Jenkins itself acts as. */
    public static final Object SYSTEM = "SYSTEM";

    private ACL() {
    }
}
