// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** A command line, some of whose arguments are masked in logs. */
public class ArgumentListBuilder {
    private final List<String> args = new ArrayList<>();
    private final BitSet masked = new BitSet();

    /** @param args the first arguments */
    public ArgumentListBuilder(String... args) {
        add(args);
    }

    /** Appends arguments. */
    public ArgumentListBuilder add(String... a) {
        args.addAll(List.of(a));
        return this;
    }

    /** Appends an argument that logs show as stars. */
    public ArgumentListBuilder addMasked(String a) {
        masked.set(args.size());
        return add(a);
    }

    /** @return the arguments */
    public List<String> toList() {
        return args;
    }

    /** @return the same command run through cmd.exe */
    public ArgumentListBuilder toWindowsCommand() {
        ArgumentListBuilder w = new ArgumentListBuilder("cmd.exe", "/C");
        for (int i = 0; i < args.size(); i++) {
            if (masked.get(i)) {
                w.addMasked(args.get(i));
            } else {
                w.add(args.get(i));
            }
        }
        return w;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.size(); i++) {
            String a = masked.get(i) ? "********" : args.get(i);
            sb.append(i == 0 ? "" : " ").append(a.contains(" ") ? '"' + a + '"' : a);
        }
        return sb.toString();
    }
}
