// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.model.Item;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.security.Permission;

import java.util.List;
import java.util.stream.Collectors;

/** Finds stored credentials. */
public final class CredentialsProvider {
    /** Lets a user pick credentials for a job. */
    public static final Permission USE_ITEM = new Permission("Credentials.UseItem");

    private CredentialsProvider() {
    }

    /** @return the stored credentials of {@code type} visible to {@code item} */
    public static <C extends Credentials> List<C> lookupCredentials(Class<C> type, Item item, Object auth,
                                                                 List<?> domainRequirements) {
        return SystemCredentialsProvider.getInstance().getCredentials().stream()
                .filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** @return the stored credential of {@code type} with {@code id}, or null */
    public static <C extends StandardCredentials> C findCredentialById(String id, Class<C> type, Run<?, ?> run,
                                                                    List<?> domainRequirements) {
        return lookupCredentials(type, null, ACL.SYSTEM, domainRequirements).stream()
                .filter(c -> id.equals(c.getId())).findFirst().orElse(null);
    }

    /** Records that {@code run} used {@code c}; nothing is recorded here. */
    public static <C extends Credentials> C track(Run<?, ?> run, C c) {
        return c;
    }
}
