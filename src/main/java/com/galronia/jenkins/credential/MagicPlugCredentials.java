package com.galronia.jenkins.credential;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.util.Secret;

/**
 * TestMu AI credentials: the account's user name and its access key.
 */
public interface MagicPlugCredentials extends StandardCredentials {

    /** @return the TestMu AI user name */
    String getUserName();

    /** @return the TestMu AI access key */
    Secret getAccessToken();
}
