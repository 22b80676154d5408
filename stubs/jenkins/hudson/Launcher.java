// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson;

import hudson.model.TaskListener;
import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Starts processes on the agent. */
public abstract class Launcher {
    protected final TaskListener listener;

    protected Launcher(TaskListener listener) {
        this.listener = listener;
    }

    /** @return whether the agent is a Unix */
    public boolean isUnix() {
        return File.pathSeparatorChar == ':';
    }

    /** @return a new process to set up */
    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** Starts processes on this machine. */
    public static class LocalLauncher extends Launcher {
        /** @param listener where command lines are logged */
        public LocalLauncher(TaskListener listener) {
            super(listener);
        }
    }

    /** One process: its command, environment, folder and output. */
    public final class ProcStarter {
        private ArgumentListBuilder cmds;
        private Map<String, String> envs = Map.of();
        private FilePath pwd;
        private OutputStream stdout = OutputStream.nullOutputStream();
        private OutputStream stderr;

        /** Sets the command. */
        public ProcStarter cmds(ArgumentListBuilder args) {
            cmds = args;
            return this;
        }

        /** Sets variables on top of this machine's environment. */
        public ProcStarter envs(Map<String, String> vars) {
            envs = vars;
            return this;
        }

        /** Sets the working folder. */
        public ProcStarter pwd(FilePath dir) {
            pwd = dir;
            return this;
        }

        /** Sends stdout, and stderr unless it is set, to {@code out}. */
        public ProcStarter stdout(OutputStream out) {
            stdout = out;
            return this;
        }

        /** Sends stdout to the listener's log. */
        public ProcStarter stdout(TaskListener l) {
            return stdout(l.getLogger());
        }

        /** Sends stderr to {@code err}. */
        public ProcStarter stderr(OutputStream err) {
            stderr = err;
            return this;
        }

        /** Logs the masked command line, runs it and waits. @return its exit code */
        public int join() throws IOException, InterruptedException {
            listener.getLogger().println("$ " + cmds);
            ProcessBuilder pb = new ProcessBuilder(cmds.toList()).redirectErrorStream(stderr == null);
            pb.environment().putAll(envs);
            if (pwd != null) {
                pb.directory(new File(pwd.getRemote()));
            }
            Process p = pb.start();
            p.getOutputStream().close();
            Thread err = pump(p.getErrorStream(), stderr == null ? OutputStream.nullOutputStream() : stderr);
            pump(p.getInputStream(), stdout).join();
            err.join();
            return p.waitFor();
        }

        private Thread pump(InputStream in, OutputStream out) {
            Thread t = new Thread(() -> {
                try (in) {
                    in.transferTo(out);
                    out.flush();
                } catch (IOException e) {
                    listener.getLogger().println("Output lost: " + e);
                }
            });
            t.start();
            return t;
        }
    }
}
