// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson;

import java.util.Map;
import java.util.TreeMap;

/** A build's environment variables. */
public class EnvVars extends TreeMap<String, String> {
    /** An empty environment. */
    public EnvVars() {
    }

    /** @param m variables to copy */
    public EnvVars(Map<String, String> m) {
        super(m);
    }

    /** @return the value, or {@code defaultValue} when unset */
    public String get(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }
}
