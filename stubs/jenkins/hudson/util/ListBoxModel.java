// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.util;

import java.util.ArrayList;

/** The entries of a form's select. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    /** One entry: the text shown and the value saved. */
    public static final class Option {
        /** The text shown. */
        public final String name;
        /** The value saved. */
        public final String value;

        /** @param name the text shown; @param value the value saved */
        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** Adds an entry. */
    public void add(String name, String value) {
        add(new Option(name, value));
    }
}
