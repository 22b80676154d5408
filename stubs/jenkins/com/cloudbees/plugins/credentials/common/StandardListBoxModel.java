// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsMatcher;

import hudson.util.ListBoxModel;

/** A credentials select. */
public class StandardListBoxModel extends ListBoxModel {
    /** Adds the "none" entry. */
    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    /** Adds each credential that {@code matcher} picks, by description (else ID). */
    public StandardListBoxModel withMatching(CredentialsMatcher matcher,
                                             Iterable<? extends StandardCredentials> credentials) {
        for (StandardCredentials c : credentials) {
            if (matcher.matches(c)) {
                String d = c.getDescription();
                add(d == null || d.isEmpty() ? c.getId() : d, c.getId());
            }
        }
        return this;
    }

    /** Adds the saved value unless it is blank or listed already, so the form keeps it. */
    public StandardListBoxModel includeCurrentValue(String value) {
        if (value != null && !value.isEmpty() && stream().noneMatch(o -> value.equals(o.value))) {
            add(value, value);
        }
        return this;
    }
}
