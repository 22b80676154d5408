// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.util;

/** The answer of a form field's check. */
public final class FormValidation {
    /** How the form shows a check's answer. */
    public enum Kind { OK, ERROR }

    /** The answer's kind. */
    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    /** @return a passed check */
    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    /** @return a failed check with its message */
    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    @Override
    public String toString() {
        return message == null ? kind.name() : kind + ": " + message;
    }
}
