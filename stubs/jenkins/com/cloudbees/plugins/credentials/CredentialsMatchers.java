// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials;

/** Common matchers. */
public final class CredentialsMatchers {
    private CredentialsMatchers() {
    }

    /** @return a matcher that picks every credential */
    public static CredentialsMatcher always() {
        return c -> true;
    }
}
