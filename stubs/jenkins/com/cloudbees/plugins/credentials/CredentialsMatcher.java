// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials;

/** Picks credentials. */
public interface CredentialsMatcher {
    /** @return whether {@code c} is picked */
    boolean matches(Credentials c);
}
