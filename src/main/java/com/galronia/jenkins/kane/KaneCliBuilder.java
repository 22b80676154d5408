package com.galronia.jenkins.kane;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.galronia.jenkins.credential.MagicPlugCredentials;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.security.ACL;
import hudson.slaves.WorkspaceList;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.ArgumentListBuilder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;
import jenkins.util.BuildListenerAdapter;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang.StringUtils;
import org.jenkinsci.Symbol;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;

/**
 * Runs Kane CLI tests, either on the local agent in headless mode or on HyperExecute.
 */
public class KaneCliBuilder extends Builder implements SimpleBuildStep {

    static final String OUT_DIR = "kane-out";
    private static final String PACKAGE = "@testmuai/kane-cli";
    // Points Kane at a Chrome binary; installChrome fills it in when it is blank.
    private static final String CHROME_PATH_VAR = "KANE_CLI_CHROME_PATH";
    // The pointer Kane prints on stderr to a stored evidence pack.
    private static final Pattern EVIDENCE_HINT =
            Pattern.compile("kane-cli evidence serve ([^`\\s]+\\.evidence)");

    private String credentialsId;
    private String objective;
    private String testFiles;
    private String url;
    private int timeout = 300;
    private int parallel = 1;
    private boolean failFast;
    private boolean remote;
    private boolean installChrome = true;
    private String kaneVersion = "latest";
    private String extraArgs;
    private boolean archiveResults = true;

    @DataBoundConstructor
    public KaneCliBuilder() {
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    /**
     * Optional. Pins TestMu AI credentials to this step. When unset, the step
     * falls back to LT_USERNAME and LT_ACCESS_KEY from the environment.
     */
    @DataBoundSetter
    public void setCredentialsId(String credentialsId) {
        // Blank input becomes null, and perform relies on null to mean "not set".
        this.credentialsId = Util.fixEmptyAndTrim(credentialsId);
    }

    public String getObjective() {
        return objective;
    }

    /**
     * The natural language goal, run against {@link #getUrl()} when one is set.
     * Mutually exclusive with test files.
     */
    @DataBoundSetter
    public void setObjective(String objective) {
        // Null here is what perform checks to choose between an objective run and a suite run.
        this.objective = Util.fixEmptyAndTrim(objective);
    }

    public String getTestFiles() {
        return testFiles;
    }

    /**
     * A glob, relative to the workspace, of test files to run as a suite.
     * Mutually exclusive with the objective. Required for HyperExecute runs.
     */
    @DataBoundSetter
    public void setTestFiles(String testFiles) {
        this.testFiles = Util.fixEmptyAndTrim(testFiles);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The optional entry URL for an objective run.
     */
    @DataBoundSetter
    public void setUrl(String url) {
        this.url = Util.fixEmptyAndTrim(url);
    }

    public int getTimeout() {
        return timeout;
    }

    /** Per-objective budget, in seconds. Non-positive values fall back to 300. */
    @DataBoundSetter
    public void setTimeout(int timeout) {
        // Zero and negative values become 300, so the --timeout flag always gets a positive
        // number.
        this.timeout = timeout > 0 ? timeout : 300;
    }

    public int getParallel() {
        return parallel;
    }

    /** Concurrent sessions for a suite run. */
    @DataBoundSetter
    public void setParallel(int parallel) {
        // Zero and negative values become 1, so --parallel always gets at least one session.
        this.parallel = parallel > 0 ? parallel : 1;
    }

    public boolean isFailFast() {
        return failFast;
    }

    /** Aborts the suite on the first failed test. */
    @DataBoundSetter
    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public boolean isRemote() {
        return remote;
    }

    /** Dispatches the suite to HyperExecute instead of running it on this agent. */
    @DataBoundSetter
    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isInstallChrome() {
        return installChrome;
    }

    /**
     * Downloads Chrome for local runs when no Chrome path is set in the
     * environment. npx must be available on the agent.
     */
    @DataBoundSetter
    public void setInstallChrome(boolean installChrome) {
        this.installChrome = installChrome;
    }

    public String getKaneVersion() {
        return kaneVersion;
    }

    /**
     * The @testmuai/kane-cli version to install on the agent. Blank means "latest";
     * a pinned version installs that exact release.
     */
    @DataBoundSetter
    public void setKaneVersion(String kaneVersion) {
        String v = Util.fixEmptyAndTrim(kaneVersion);
        // Blank becomes "latest", so the npm spec is never "@testmuai/kane-cli@" with nothing
        // after it.
        this.kaneVersion = v == null ? "latest" : v;
    }

    public String getExtraArgs() {
        return extraArgs;
    }

    /** Extra flags passed through to {@code kane-cli}. */
    @DataBoundSetter
    public void setExtraArgs(String extraArgs) {
        this.extraArgs = Util.fixEmptyAndTrim(extraArgs);
    }

    public boolean isArchiveResults() {
        return archiveResults;
    }

    /** Archives the evidence pack and logs under {@code kane-out} as build artifacts. */
    @DataBoundSetter
    public void setArchiveResults(boolean archiveResults) {
        this.archiveResults = archiveResults;
    }

    @Override
    public void perform(@Nonnull Run<?, ?> run, @Nonnull FilePath workspace, @Nonnull Launcher launcher,
                        @Nonnull TaskListener listener) throws InterruptedException, IOException {
        // The build's environment is resolved here, so both overloads run the same path.
        perform(run, workspace, run.getEnvironment(listener), launcher, listener);
    }

    @Override
    public void perform(@Nonnull Run<?, ?> run, @Nonnull FilePath workspace, @Nonnull EnvVars env,
                        @Nonnull Launcher launcher, @Nonnull TaskListener listener)
            throws InterruptedException, IOException {

        PrintStream log = listener.getLogger();

        // These checks run before any credentials lookup or install, so a misconfigured step fails
        // without touching the agent.
        if (objective == null && testFiles == null) {
            throw new AbortException("Kane CLI: set either an objective or test files.");
        }
        if (objective != null && testFiles != null) {
            throw new AbortException("Kane CLI: set only one of objective and test files.");
        }
        // A remote run with only an objective is refused.
        if (remote && testFiles == null) {
            throw new AbortException("Kane CLI: HyperExecute runs a test-files suite; set test files.");
        }

        String username;
        String accessKey;
        if (credentialsId != null) {
            MagicPlugCredentials credentials = CredentialsProvider.findCredentialById(
                    credentialsId, MagicPlugCredentials.class, run, Collections.emptyList());
            if (credentials == null) {
                throw new AbortException(
                        "Kane CLI: could not find TestMu AI credentials with ID "
                                + credentialsId + ".");
            }
            // Records that this run used the credentials.
            CredentialsProvider.track(run, credentials);
            username = credentials.getUserName();
            accessKey = credentials.getAccessToken().getPlainText();
        } else {
            username = env.get("LT_USERNAME");
            accessKey = env.get("LT_ACCESS_KEY");
        }
        // Blank values fail here whether they came from the credential or from the environment.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(accessKey)) {
            throw new AbortException("Kane CLI: choose TestMu AI credentials, or set "
                    + "LT_USERNAME and LT_ACCESS_KEY (TestMu AI dashboard > Settings > Keys).");
        }

        // This is a copy, so the credentials and defaults added below do not leak into the
        // caller's environment.
        EnvVars runEnv = new EnvVars(env);
        runEnv.put("LT_USERNAME", username);
        runEnv.put("LT_ACCESS_KEY", accessKey);

        // Defaults for the integration, kept when the environment already sets them.
        putIfBlank(runEnv, "KANE_CLI_USER_AGENT", "jenkins-plugin");
        putIfBlank(runEnv, "KANE_CLI_CDP_TIMEOUT_MS", "60000");
        putIfBlank(runEnv, "KANE_CLI_CDP_RETRIES", "2");

        // The tools live in the workspace's temp sibling, not under kane-out, so the wipe and the
        // archive step never touch them.
        FilePath toolDir = WorkspaceList.tempDir(workspace).child("kane-cli");
        toolDir.mkdirs();

        // HyperExecute drives a remote browser, so it needs no local Chrome.
        if (installChrome && !remote && StringUtils.isBlank(runEnv.get(CHROME_PATH_VAR))) {
            log.println("[Kane CLI] Installing Chrome");
            ArgumentListBuilder chromeCmd = new ArgumentListBuilder(
                    "npx", "-y", "@puppeteer/browsers", "install", "chrome@stable",
                    "--path", toolDir.child("chrome").getRemote());
            ByteArrayOutputStream chromeOut = new ByteArrayOutputStream();
            // stdout goes to a buffer so its last line can be parsed; it reaches the log only on
            // failure.
            int rc = launch(launcher, chromeCmd)
                    .envs(runEnv).pwd(workspace).stdout(chromeOut).stderr(log).join();
            // The installed Chrome binary is reported on the final output line.
            String chromeLine = lastLine(chromeOut.toString(StandardCharsets.UTF_8.name()));
            // Only the first space splits the line, so a path that contains spaces stays whole.
            // For example "chrome@x /w@tmp/kane-cli/chrome/c" gives "/w@tmp/kane-cli/chrome/c".
            // Empty output gives an empty line and no space, which aborts.
            int space = chromeLine.indexOf(' ');
            if (rc != 0 || space < 0) {
                // Output that was only buffered is dumped here so the failure can be diagnosed.
                log.print(chromeOut.toString(StandardCharsets.UTF_8.name()));
                throw new AbortException("Kane CLI: could not install Chrome. Linux agents need "
                        + "unzip for this; or install Chrome on the agent and untick Install Chrome.");
            }
            runEnv.put(CHROME_PATH_VAR, chromeLine.substring(space + 1).trim());
            log.println("[Kane CLI] Using " + chromeLine);
        }

        log.println("[Kane CLI] Installing " + PACKAGE + "@" + kaneVersion);
        ArgumentListBuilder installCmd = new ArgumentListBuilder(
                "npm", "install", "--no-audit", "--no-fund",
                "--prefix", toolDir.getRemote(), PACKAGE + "@" + kaneVersion);
        if (launch(launcher, installCmd).envs(runEnv).pwd(workspace).stdout(listener).join() != 0) {
            throw new AbortException("Kane CLI: npm install failed. The agent needs Node.js 20 or "
                    + "later with npm.");
        }
        // On Windows npm puts a .cmd shim in .bin, so that name is launched there.
        String kane = toolDir.child("node_modules").child(".bin")
                .child(launcher.isUnix() ? "kane-cli" : "kane-cli.cmd").getRemote();

        // The exit code is ignored; this only logs which version was installed.
        launch(launcher, new ArgumentListBuilder(kane, "--version"))
                .envs(runEnv).pwd(workspace).stdout(listener).join();

        // The plugin install runs only for remote runs; a nonzero exit aborts before the test run.
        if (remote && launch(launcher, new ArgumentListBuilder(kane, "plugin", "install", "remote-execution"))
                .envs(runEnv).pwd(workspace).stdout(listener).join() != 0) {
            throw new AbortException("Kane CLI: could not install the remote-execution plugin for "
                    + "HyperExecute.");
        }

        ArgumentListBuilder cmd = new ArgumentListBuilder(kane);
        if (testFiles != null) {
            FilePath[] matches = workspace.list(testFiles);
            if (matches.length == 0) {
                throw new AbortException("Kane CLI: no files matched " + testFiles + ".");
            }
            // Sorting keeps the file order on the command line the same from run to run.
            Arrays.sort(matches, Comparator.comparing(FilePath::getRemote));
            cmd.add("testrun", "run");
            for (FilePath match : matches) {
                cmd.add(relativize(workspace, match));
            }
            cmd.add("--parallel", String.valueOf(parallel));
            // These are read from the build environment with fallbacks, so a missing job name or
            // number gives "kane #0".
            cmd.add("--name", env.get("JOB_NAME", "kane") + " #" + env.get("BUILD_NUMBER", "0"));
            cmd.add(remote ? "--remote" : "--headless");
            if (failFast) {
                cmd.add("--on-failure", "fail-fast");
            }
        } else {
            cmd.add("run", objective, "--agent", "--headless", "--timeout", String.valueOf(timeout));
            if (url != null) {
                cmd.add("--url", url);
            }
        }
        // Extra flags are tokenized like a shell line and placed after the mode flags but before
        // the credentials.
        if (extraArgs != null) {
            cmd.add(Util.tokenize(extraArgs));
        }
        // Credentials go last. Only the access key is masked in the logged command line; the
        // username is printed.
        cmd.add("--username", username);
        cmd.add("--access-key");
        cmd.addMasked(accessKey);

        FilePath out = workspace.child(OUT_DIR);
        // Old results are cleared so the archive holds only this run. The directory itself is
        // kept.
        if (out.exists()) {
            out.deleteContents();
        }
        // Evidence packs are gathered into the out dir so they can be archived.
        FilePath evidenceDir = out.child("evidence");
        evidenceDir.mkdirs();
        FilePath stream = out.child("stream.ndjson");
        FilePath errLog = out.child("stderr.log");

        log.println("[Kane CLI] Running " + (testFiles != null ? "the test suite" : "the objective")
                + (remote ? " on HyperExecute" : ""));
        int rc;
        // Both files are closed when this block exits, before they are read back below.
        try (OutputStream streamOut = stream.write();
             OutputStream errOut = errLog.write()) {
            // stdout is the NDJSON event stream; stderr holds diagnostics and the evidence
            // pointer read back below. Both are mirrored to the build log.
            rc = launch(launcher, cmd)
                    .envs(runEnv).pwd(workspace)
                    .stdout(new TeeOutputStream(log, streamOut))
                    .stderr(new TeeOutputStream(log, errOut))
                    .join();
        }

        // The exit code is passed in alongside the event stream, and the parsed result decides
        // pass or fail below.
        KaneCliSummary summary = KaneCliSummary.parse(
                stream.readToString(), rc,
                testFiles != null ? "suite" : "inline objective",
                workspace.getRemote());

        // Evidence is gathered before archiving, so the copied packs are part of the archive.
        collectEvidence(workspace, evidenceDir, errLog.readToString(), summary.getSessionDir(), runEnv);

        log.println();
        log.println(summary.describe());
        for (String row : summary.getRows()) {
            log.println("  " + row);
        }
        if (StringUtils.isNotBlank(summary.getLink())) {
            log.println("Test Manager: " + summary.getLink());
        }

        if (archiveResults) {
            // Each artifact is keyed and mapped by its workspace-relative path.
            Map<String, String> artifacts = new LinkedHashMap<>();
            // Keys and values are the same workspace-relative path, such as
            // "kane-out/stream.ndjson".
            for (FilePath f : out.list("**/*")) {
                String path = relativize(workspace, f);
                artifacts.put(path, path);
            }
            // The archiver is not called when there is nothing to archive.
            if (!artifacts.isEmpty()) {
                run.pickArtifactManager().archive(workspace, launcher,
                        new BuildListenerAdapter(listener), artifacts);
                log.println("[Kane CLI] Archived the evidence pack and logs under " + OUT_DIR
                        + "/. Open a pack with kane-cli evidence serve <pack>.");
            }
        }

        // The failure is raised only after archiving, so a failed run still keeps its evidence and
        // logs.
        if (!summary.isPassed()) {
            throw new AbortException("Kane CLI: " + summary.getStatus() + " (exit code " + rc + ").");
        }
    }

    /**
     * Copies evidence packs into {@code dir}: the pack named by the last pointer on
     * stderr, then the packs in the session's evidence directory and in the workspace's
     * {@code .testmuai/evidence}. Packs already present are not copied again.
     */
    private static void collectEvidence(FilePath workspace, FilePath dir, String stderr,
                                        @CheckForNull String sessionDir, EnvVars env)
            throws IOException, InterruptedException {
        // HOME is tried first, then USERPROFILE. If both are unset this is empty, and a leading
        // tilde is left as it is.
        String home = env.get("HOME", env.get("USERPROFILE", ""));
        // The last pointer printed wins.
        String hinted = null;
        Matcher m = EVIDENCE_HINT.matcher(stderr);
        while (m.find()) {
            hinted = m.group(1);
        }
        if (hinted != null) {
            FilePath pack = new FilePath(workspace.getChannel(), expandHome(hinted, home));
            // Only a single-file pack is copied, not a directory.
            if (pack.exists() && !pack.isDirectory()) {
                copyIfMissing(pack, dir);
            }
        }
        // The session directory is searched before the workspace. Since copying skips existing
        // names, the hinted pack and then the session's pack win any name clash.
        FilePath[] dirs = {sessionDir == null ? null
                : new FilePath(workspace.getChannel(), expandHome(sessionDir, home)).child("evidence"),
                workspace.child(".testmuai").child("evidence")};
        for (FilePath evidence : dirs) {
            // A null entry, meaning no session directory, or a missing directory is skipped.
            if (evidence != null && evidence.isDirectory()) {
                for (FilePath pack : evidence.list("*.evidence")) {
                    copyIfMissing(pack, dir);
                }
            }
        }
    }

    /**
     * Packs are matched by file name only. If the name already exists in dir, that file is kept
     * and this pack is not copied.
     */
    private static void copyIfMissing(FilePath pack, FilePath dir) throws IOException, InterruptedException {
        FilePath target = dir.child(pack.getName());
        if (!target.exists()) {
            pack.copyTo(target);
        }
    }

    /**
     * Replaces a leading tilde with the home directory, when the home directory is known.
     */
    private static String expandHome(String path, String home) {
        // For example "~/p.evidence" with home "/home/u" becomes "/home/u/p.evidence".
        return path.startsWith("~") && !home.isEmpty()
                ? home + path.substring(1)
                : path;
    }

    /**
     * Launches a command on the agent platform. On Windows the argument list is
     * converted to a Windows command line first.
     */
    private static Launcher.ProcStarter launch(Launcher launcher, ArgumentListBuilder args) {
        // Agents that are not Unix get a Windows command line.
        return launcher.launch().cmds(launcher.isUnix() ? args : args.toWindowsCommand());
    }

    private static void putIfBlank(EnvVars env, String key, String value) {
        if (StringUtils.isBlank(env.get(key))) {
            env.put(key, value);
        }
    }

    /** The last line of a tool's trimmed output, stripped of surrounding whitespace. */
    private static String lastLine(String text) {
        // Surrounding blank lines are dropped first, so trailing newlines do not yield an empty
        // last line. Empty input returns "".
        String[] lines = text.trim().split("\\r?\\n");
        return lines[lines.length - 1].trim();
    }

    private static String relativize(FilePath workspace, FilePath file) {
        String base = workspace.getRemote();
        String path = file.getRemote();
        // A path equal to the base is left unchanged. Otherwise the base and its separator are
        // removed, so "/ws/t/a.yaml" under "/ws" becomes "t/a.yaml".
        if (path.startsWith(base) && path.length() > base.length()) {
            path = path.substring(base.length() + 1);
        }
        // Backslashes become forward slashes, so paths and artifact keys look the same on Windows
        // agents.
        return path.replace('\\', '/');
    }

    @Symbol("kaneCli")
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // The step is offered for every project type.
            return true;
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return "Run Kane CLI tests (TestMu AI)";
        }

        /** Populates the credentials dropdown with TestMu AI credentials. */
        public ListBoxModel doFillCredentialsIdItems(@AncestorInPath Item item,
                                                     @QueryParameter String credentialsId) {
            // With no job context, gate on global admin; with a job context, gate on
            // the item's own permissions.
            StandardListBoxModel result = new StandardListBoxModel();
            if (item == null) {
                if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                    // Without permission the list shows only the stored value, so a saved ID still
                    // displays and no other credentials are listed.
                    return result.includeCurrentValue(credentialsId);
                }
            } else if (!item.hasPermission(Item.EXTENDED_READ)
                    && !item.hasPermission(CredentialsProvider.USE_ITEM)) {
                return result.includeCurrentValue(credentialsId);
            }
            // The lookup runs as ACL.SYSTEM, after the permission checks above.
            return result.includeEmptyValue()
                    .withMatching(CredentialsMatchers.always(), CredentialsProvider.lookupCredentials(
                            MagicPlugCredentials.class, item, ACL.SYSTEM, Collections.emptyList()))
                    .includeCurrentValue(credentialsId);
        }

        /**
         * Only the conflict is flagged here; both fields being blank is caught when the build
         * runs.
         */
        public FormValidation doCheckTestFiles(@QueryParameter String testFiles, @QueryParameter String objective) {
            if (StringUtils.isNotBlank(testFiles) && StringUtils.isNotBlank(objective)) {
                return FormValidation.error("Set only one of objective and test files.");
            }
            return FormValidation.ok();
        }
    }
}
