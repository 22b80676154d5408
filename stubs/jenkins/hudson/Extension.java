// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that Jenkins registers when it loads the plug-in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
}
