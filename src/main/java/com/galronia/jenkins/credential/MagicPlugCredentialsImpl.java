package com.galronia.jenkins.credential;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.impl.BaseStandardCredentials;

import hudson.Extension;
import hudson.util.Secret;

import javax.annotation.Nonnull;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * The TestMu AI credentials that Jenkins creates from the credentials form.
 */
public class MagicPlugCredentialsImpl extends BaseStandardCredentials implements MagicPlugCredentials {

    private final String userName;
    private final Secret accessKey;

    /**
     * Binds the credentials form; the access key is kept as a {@link Secret}.
     */
    @DataBoundConstructor
    public MagicPlugCredentialsImpl(CredentialsScope scope, String id, String description,
                                    String userName, String accessKey) {
        super(scope, id, description);
        this.userName = userName;
        this.accessKey = Secret.fromString(accessKey);
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public Secret getAccessToken() {
        return accessKey;
    }

    /** Offers the kind in the credentials form. */
    @Extension
    public static class DescriptorImpl extends BaseStandardCredentialsDescriptor {

        @Nonnull
        @Override
        public String getDisplayName() {
            return "TestMu AI user name and access key";
        }
    }
}
