// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.slaves;

import hudson.FilePath;

import java.io.File;

/** Workspace folders. */
public final class WorkspaceList {
    private WorkspaceList() {
    }

    /** @return the {@code ws@tmp} sibling of a workspace, for tools and temp files */
    public static FilePath tempDir(FilePath ws) {
        return new FilePath(new File(ws.getRemote() + "@tmp"));
    }
}
