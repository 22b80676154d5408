// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials.impl;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.model.Descriptor;

/** The base of credentials kinds. */
public abstract class BaseStandardCredentials implements StandardCredentials {
    private final String id;
    private final String description;

    protected BaseStandardCredentials(CredentialsScope scope, String id, String description) {
        this.id = id;
        this.description = description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** Describes a credentials kind in the credentials form. */
    public abstract static class BaseStandardCredentialsDescriptor extends Descriptor<Credentials> {
    }
}
