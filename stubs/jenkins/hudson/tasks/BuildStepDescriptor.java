// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

/** Describes a build step. */
public abstract class BuildStepDescriptor<T> extends Descriptor<T> {
    /** @return whether jobs of this type may use the step */
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
