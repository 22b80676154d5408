// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials;

/** Where stored credentials may be used. */
public enum CredentialsScope {
    /** Jenkins itself only. */
    SYSTEM,
    /** Jenkins and every job. */
    GLOBAL
}
