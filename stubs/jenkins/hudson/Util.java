// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson;

import org.apache.tools.ant.types.Commandline;

/** String helpers. */
public final class Util {
    private Util() {
    }

    /** @return the trimmed string, or null when it is null or blank */
    public static String fixEmptyAndTrim(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** Splits a command line on white space, keeping quoted parts whole. */
    public static String[] tokenize(String s) {
        return Commandline.translateCommandline(s);
    }
}
