// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.Credentials;

/** Credentials with an ID and a description. */
public interface StandardCredentials extends Credentials {
    /** @return the ID builds refer to it by */
    String getId();

    /** @return what it is for */
    String getDescription();
}
