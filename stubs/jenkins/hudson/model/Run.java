// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.model;

import hudson.EnvVars;

import java.io.File;

import jenkins.model.ArtifactManager;

/** One build of a job. */
public class Run<JobT, RunT> {
    private final EnvVars env;
    private final File archive;

    /** @param env the build's environment; @param archive its archive folder */
    public Run(EnvVars env, File archive) {
        this.env = env;
        this.archive = archive;
    }

    /** @return a copy of the build's environment */
    public EnvVars getEnvironment(TaskListener listener) {
        return new EnvVars(env);
    }

    /** @return what archives this build's artifacts */
    public ArtifactManager pickArtifactManager() {
        return new ArtifactManager(archive);
    }
}
