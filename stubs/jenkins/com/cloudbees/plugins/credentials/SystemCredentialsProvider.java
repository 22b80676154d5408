// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials;

import java.util.ArrayList;
import java.util.List;

/** Jenkins' global credentials store, held in memory. */
public final class SystemCredentialsProvider {
    private static final SystemCredentialsProvider INSTANCE = new SystemCredentialsProvider();
    private final List<Credentials> credentials = new ArrayList<>();

    /** @return the store */
    public static SystemCredentialsProvider getInstance() {
        return INSTANCE;
    }

    /** @return the stored credentials, to read or add to */
    public List<Credentials> getCredentials() {
        return credentials;
    }
}
