// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.util;

/** A secret value, kept out of logs. */
public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    /** @return the secret holding {@code s} (null as empty) */
    public static Secret fromString(String s) {
        return new Secret(s == null ? "" : s);
    }

    /** @return the value */
    public String getPlainText() {
        return value;
    }
}
