// Stand-in for Jenkins: does Jenkins' part of running one build of a job that holds a kaneCli step.
package jenkins;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;
import com.galronia.jenkins.credential.MagicPlugCredentialsImpl;
import com.galronia.jenkins.kane.KaneCliBuilder;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.kohsuke.stapler.DataBoundSetter;

/**
 * Runs one build. Each {@code name=value} argument sets the step's setting of that name, as
 * {@code kaneCli name: value} does in a Jenkinsfile; {@code credential=ID:USER:KEY} first stores
 * TestMu AI credentials under ID. The workspace is {@code $WORKSPACE}, else the current folder.
 */
public final class RunBuild {
    private RunBuild() {
    }

    /** @param args the step's settings */
    public static void main(String[] args) throws Exception {
        KaneCliBuilder step = new KaneCliBuilder();
        for (String arg : args) {
            String name = arg.substring(0, Math.max(arg.indexOf('='), 0));
            String value = arg.substring(name.length() + 1);
            if (name.equals("credential")) {
                String[] p = value.split(":", 3);
                SystemCredentialsProvider.getInstance().getCredentials().add(
                        new MagicPlugCredentialsImpl(CredentialsScope.GLOBAL, p[0], null, p[1], p[2]));
            } else {
                bind(step, name, value);
            }
        }
        EnvVars env = new EnvVars(System.getenv());
        env.putIfAbsent("JOB_NAME", "kane");
        File ws = Paths.get(env.get("WORKSPACE", "")).toAbsolutePath().normalize().toFile();
        // Like Jenkins, each build of the job gets the next number, so it keeps its own archive.
        File builds = new File(ws.getPath() + "@builds");
        String[] earlier = builds.list();
        env.putIfAbsent("BUILD_NUMBER", String.valueOf(earlier == null ? 1 : earlier.length + 1));
        File archive = new File(builds, env.get("BUILD_NUMBER") + "/archive");
        TaskListener listener = () -> System.out;
        try {
            step.perform(new Run<>(env, archive), new FilePath(ws), new Launcher.LocalLauncher(listener), listener);
            System.out.println("Archive: " + archive + "\nFinished: SUCCESS");
        } catch (AbortException e) {
            System.out.println(e.getMessage() + "\nArchive: " + archive + "\nFinished: FAILURE");
            System.exit(1);
        }
    }

    private static void bind(KaneCliBuilder step, String name, String value) throws Exception {
        for (Method m : KaneCliBuilder.class.getMethods()) {
            if (m.isAnnotationPresent(DataBoundSetter.class) && m.getName().equalsIgnoreCase("set" + name)) {
                Class<?> type = m.getParameterTypes()[0];
                m.invoke(step, type == int.class ? Integer.valueOf(value)
                        : type == boolean.class ? Boolean.valueOf(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("kaneCli has no setting " + name);
    }
}
