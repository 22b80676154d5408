// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.security;

/** A right that a user may hold. */
public final class Permission {
    private final String name;

    /** @param name what it allows */
    public Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
