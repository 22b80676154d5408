// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package jenkins.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.BuildListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** Keeps a build's artifacts in its archive folder. */
public final class ArtifactManager {
    private final File root;

    /** @param root the build's archive folder */
    public ArtifactManager(File root) {
        this.root = root;
    }

    /** Copies each workspace file (value) to its artifact path (key). */
    public void archive(FilePath workspace, Launcher launcher, BuildListener listener,
                        Map<String, String> artifacts) throws IOException {
        for (Map.Entry<String, String> a : artifacts.entrySet()) {
            workspace.child(a.getValue()).copyTo(new FilePath(new File(root, a.getKey())));
        }
    }
}
