// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DirectoryScanner;

/** A file on the agent; here always on this machine. */
public final class FilePath {
    private final File file;

    /** @param file a local file */
    public FilePath(File file) {
        this.file = file;
    }

    /** @param channel the agent, null for this machine */
    public FilePath(VirtualChannel channel, String path) {
        this(new File(path));
    }

    /** @return the child named {@code name} */
    public FilePath child(String name) {
        return new FilePath(new File(file, name));
    }

    /** @return the path on the agent */
    public String getRemote() {
        return file.getPath();
    }

    /** @return the last path element */
    public String getName() {
        return file.getName();
    }

    /** @return null: the files are local */
    public VirtualChannel getChannel() {
        return null;
    }

    /** @return whether it exists */
    public boolean exists() {
        return file.exists();
    }

    /** @return whether it is a directory */
    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** Creates the directory and its parents. */
    public void mkdirs() throws IOException {
        Files.createDirectories(file.toPath());
    }

    /** Deletes everything inside the directory, keeping the directory. */
    public void deleteContents() throws IOException {
        FileUtils.cleanDirectory(file);
    }

    /** @return the files matching an Ant pattern (comma-separated) relative to this directory */
    public FilePath[] list(String includes) {
        DirectoryScanner ds = new DirectoryScanner();
        ds.setBasedir(file);
        ds.setIncludes(includes.split("\\s*,\\s*"));
        ds.scan();
        return Arrays.stream(ds.getIncludedFiles()).map(this::child).toArray(FilePath[]::new);
    }

    /** @return a stream that replaces the file, creating its parents */
    public OutputStream write() throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        return Files.newOutputStream(file.toPath());
    }

    /** @return the file's text as UTF-8 */
    public String readToString() throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Copies this file to {@code target}. */
    public void copyTo(FilePath target) throws IOException {
        try (OutputStream out = target.write()) {
            Files.copy(file.toPath(), out);
        }
    }
}
