// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package jenkins.model;

import hudson.security.Permission;

import java.util.HashSet;
import java.util.Set;

/** The Jenkins instance, holding the current user's global rights. */
public final class Jenkins {
    /** Full control of Jenkins. */
    public static final Permission ADMINISTER = new Permission("Jenkins.Administer");
    private static final Jenkins INSTANCE = new Jenkins();

    /** The rights the current user holds; set up by the caller. */
    public final Set<Permission> granted = new HashSet<>();

    /** @return the instance */
    public static Jenkins get() {
        return INSTANCE;
    }

    /** @return whether the current user holds {@code p} */
    public boolean hasPermission(Permission p) {
        return granted.contains(p);
    }
}
