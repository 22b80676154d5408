// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package org.jenkinsci;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The short name a pipeline uses for an extension. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Symbol {
    /** @return the names */
    String[] value();
}
