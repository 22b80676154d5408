// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

/** A build step that runs in a workspace, in freestyle jobs and pipelines alike. */
public interface SimpleBuildStep {
    /** Runs the step with the build's environment. */
    void perform(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;

    /** Runs the step with the given environment. */
    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
