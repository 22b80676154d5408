// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.model;

import hudson.security.Permission;

/** A job, asked what the current user may do with it. */
public interface Item {
    /** Reads a job's configuration, secrets masked. */
    Permission EXTENDED_READ = new Permission("Item.ExtendedRead");

    /** @return whether the current user holds {@code p} on this job */
    boolean hasPermission(Permission p);
}
