/*
 * Drives KaneCliBuilder end to end: each test sets up a step through its setters, runs perform
 * through build() against a temp workspace and a local HTTP server, then checks the captured log,
 * the archived files or the descriptor's form helpers. The server is started once for the class
 * and answers 200 only for the root path and 404 for anything else, so the same objective can pass
 * or fail just by changing the URL. The log buffer and the temp dir belong to one test instance,
 * so each test reads only its own output. The credentials store is a shared singleton that one
 * test adds to and another clears.
 */
package com.galronia.jenkins.kane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;
import com.cloudbees.plugins.credentials.impl.BaseStandardCredentials;
import com.galronia.jenkins.credential.MagicPlugCredentialsImpl;
import com.sun.net.httpserver.HttpServer;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.DataBoundSetter;

class KaneCliBuilderTest {

    /**
     * Shared by every test and created once in serve(); site is the base URL with no trailing
     * slash, and tests append paths to it.
     */
    private static HttpServer server;
    private static String site;

    @TempDir
    Path dir;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A length of -1 sends headers with no body. Only the exact path "/" gets 200, so site
            // + "/missing" gets 404, which the tests use to get a failed run.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            x.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static KaneCliBuilder step() {
        KaneCliBuilder step = new KaneCliBuilder();
        // The kane version is a file: URL to the kane-cli script under stubs, resolved against the
        // process working directory, so the tests have to run from the project root (the form
        // check further down also reads a relative path).
        step.setKaneVersion("file:" + new File("stubs/kane-cli").getAbsolutePath());
        return step;
    }

    /**
     * Extra arguments are key, value pairs in turn, added on top of the base three; an odd count
     * throws at the last key. HOME points into the temp dir, and JOB_NAME with BUILD_NUMBER
     * produce the run name "site #7" that the suite tests expect.
     */
    private EnvVars env(String... pairs) {
        EnvVars env = new EnvVars(Map.of("HOME", dir.resolve("home").toString(), "JOB_NAME", "site",
                "BUILD_NUMBER", "7"));
        for (int i = 0; i < pairs.length; i += 2) {
            env.put(pairs[i], pairs[i + 1]);
        }
        return env;
    }

    /**
     * Credentials come from environment variables here, so the logged command line carries
     * --username alice.
     */
    private EnvVars signedIn() {
        return env("LT_USERNAME", "alice", "LT_ACCESS_KEY", "s3cret");
    }

    /** Runs one build as Jenkins does and returns its log; an abort's message is the last line. */
    private String build(KaneCliBuilder step, EnvVars env) throws Exception {
        // Each getLogger call wraps the same buffer in a new autoflushing PrintStream, so the
        // step's lines and the abort message land in log in the order they are written.
        TaskListener listener = () -> new PrintStream(log, true, StandardCharsets.UTF_8);
        // The run archives into dir/archive, which archived() walks.
        Run<?, ?> run = new Run<>(env, dir.resolve("archive").toFile());
        try {
            // createDirectories accepts an existing folder, so several builds in one test share a
            // workspace and see what earlier builds left there.
            step.perform(run, new FilePath(Files.createDirectories(dir.resolve("ws")).toFile()), new Launcher.LocalLauncher(listener), listener);
        } catch (AbortException e) {
            // Only an abort is turned into a log line; any other exception propagates and fails
            // the test.
            listener.getLogger().println(e.getMessage());
        }
        // The buffer is never reset, so a second build in the same test returns both logs; that is
        // why later checks use endsWith.
        return log.toString(StandardCharsets.UTF_8);
    }

    private List<String> archived() throws IOException {
        Path root = dir.resolve("archive");
        try (var files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()
                    .replaceAll("evidence/.*\\.evidence", "evidence/*.evidence")).collect(Collectors.toList());
        }
    }

    private void write(String file, String text) throws IOException {
        Path p = dir.resolve("ws").resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    void objectiveRunPassesOnALivePageAndFailsOnAMissingOneYetArchives() throws Exception {
        KaneCliBuilder step = step();
        step.setObjective("Open the home page");
        step.setUrl(site + "/");
        // A non-positive timeout falls back to the default, as the logged --timeout 300 shows.
        step.setTimeout(0);
        String out = build(step, signedIn());
        assertTrue(out.contains("[Kane CLI] Using chrome@"), out);
        assertTrue(out.contains("kane-cli run \"Open the home page\" --agent --headless --timeout 300 --url "
                + site + "/ --username alice --access-key ********\n"), out);
        assertTrue(out.contains("Kane CLI: passed. 1/1 tests passed"), out);
        assertTrue(out.contains("  PASS  inline objective  passed  "), out);
        // Sorted because Files.walk gives no order.
        assertEquals(List.of("kane-out/evidence/*.evidence", "kane-out/stderr.log", "kane-out/stream.ndjson"),
                archived().stream().sorted().collect(Collectors.toList()));

        step.setUrl(site + "/missing");
        // With archiving off, the second run is checked in the workspace's kane-out rather than in
        // the archive.
        step.setArchiveResults(false);
        out = build(step, signedIn());
        assertTrue(out.endsWith("Kane CLI: failed (exit code 1).\n"), out);
        assertTrue(Files.readString(dir.resolve("ws/kane-out/stream.ndjson")).contains("\"status\":\"failed\""));
        // Exactly one evidence file, so the first run's evidence does not pile up beside the
        // second one's.
        assertEquals(1, new File(dir.toFile(), "ws/kane-out/evidence").list().length);
    }

    @Test
    void localSuiteRunsTheSortedMatchesWithARowEach() throws Exception {
        // b.md is written before a.md, yet the command lists a.md first, so matches are sorted
        // rather than kept in creation order; notes.txt lies outside the pattern and is left out.
        write("tests/b.md", "Open " + site + "/missing");
        write("tests/a.md", "Open " + site + "/ and look");
        write("notes.txt", "not a test");
        KaneCliBuilder step = step();
        step.setTestFiles("tests/*.md");
        // Zero parallelism falls back to 1 on the command line.
        step.setParallel(0);
        step.setFailFast(true);
        // The single-quoted argument comes out in the log as one double-quoted token, "a b".
        step.setExtraArgs("--trace 'a b'");
        String out = build(step, signedIn());
        assertTrue(out.contains("npx -y @puppeteer/browsers install chrome@stable --path "), out);
        assertTrue(out.contains(" testrun run tests/a.md tests/b.md --parallel 1 --name \"site #7\" --headless "
                + "--on-failure fail-fast --trace \"a b\" --username alice"), out);
        assertTrue(out.contains("  PASS  tests/a.md  passed  "), out);
        assertTrue(out.contains("  FAIL  tests/b.md  failed  "), out);
        assertTrue(out.endsWith("Kane CLI: failed (exit code 1).\n"), out);
        assertEquals(3, archived().stream().filter(p -> p.endsWith(".evidence")).count());
    }

    @Test
    void hyperExecuteSuiteInstallsThePluginAndNoChrome() throws Exception {
        write("suite/home.md", "Open " + site + "/");
        KaneCliBuilder step = step();
        // The ** pattern matches files at any depth under suite.
        step.setTestFiles("suite/**");
        step.setRemote(true);
        String out = build(step, signedIn());
        assertFalse(out.contains("Installing Chrome"), out);
        // The plug-in install has to appear in the log before the remote testrun command.
        assertTrue(out.indexOf("kane-cli plugin install remote-execution")
                < out.indexOf("kane-cli testrun run suite/home.md --parallel 1 --name \"site #7\" --remote --user"), out);
        assertTrue(out.contains("Kane CLI: passed. 1/1 tests passed"), out);
    }

    @Test
    void storedCredentialsReachTheCliWithTheKeyMasked() throws Exception {
        // Added to the shared store and never removed; a later test clears the store.
        SystemCredentialsProvider.getInstance().getCredentials().add(new MagicPlugCredentialsImpl(
                CredentialsScope.GLOBAL, "testmu", "TestMu AI", "bob", "k3y-from-store"));
        KaneCliBuilder step = step();
        step.setCredentialsId("testmu");
        step.setObjective("Say hello");
        step.setInstallChrome(false);
        // No LT_ variables are set, so the user name bob can only come from the stored
        // credentials.
        String out = build(step, env());
        assertFalse(out.contains("Installing Chrome"), out);
        assertTrue(out.contains("--timeout 300 --username bob --access-key ********\n"), out);
        // The raw key must not appear anywhere in the log, masked command line included.
        assertFalse(out.contains("k3y-from-store"), out);
        assertTrue(out.contains("Kane CLI: passed."), out);
    }

    @Test
    void refusedConfigurationsAbortAndOnlyAMissingMatchGetsPastTheInstall() throws Exception {
        // Each refused setup is a fresh step: no objective or files, both set, remote with an
        // objective, and an unknown credentials ID.
        KaneCliBuilder neither = step();
        KaneCliBuilder both = step();
        both.setObjective("o");
        both.setTestFiles("t");
        KaneCliBuilder remoteObjective = step();
        remoteObjective.setObjective("o");
        remoteObjective.setRemote(true);
        KaneCliBuilder unknownId = step();
        unknownId.setObjective("o");
        unknownId.setCredentialsId("nobody");
        // The log grows with each build, so endsWith checks only the abort from the latest one.
        assertTrue(build(neither, signedIn()).endsWith("set either an objective or test files.\n"));
        assertTrue(build(both, signedIn()).endsWith("set only one of objective and test files.\n"));
        assertTrue(build(remoteObjective, signedIn()).endsWith("HyperExecute runs a test-files suite; set test files.\n"));
        assertTrue(build(unknownId, signedIn()).endsWith("could not find TestMu AI credentials with ID nobody.\n"));
        KaneCliBuilder blankKey = step();
        blankKey.setObjective("o");
        assertTrue(build(blankKey, env("LT_USERNAME", "alice", "LT_ACCESS_KEY", " "))
                .endsWith("set LT_USERNAME and LT_ACCESS_KEY (TestMu AI dashboard > Settings > Keys).\n"));
        // Five aborts in, no ws@tmp exists, so every check runs before anything is installed
        // there.
        assertFalse(Files.exists(dir.resolve("ws@tmp")), "nothing is installed before the checks pass");

        KaneCliBuilder noMatch = step();
        // A blank objective counts as unset, so this step does not hit the "only one of" check and
        // gets as far as matching files.
        noMatch.setObjective(" ");
        noMatch.setTestFiles("missing/*.md");
        noMatch.setInstallChrome(false);
        assertTrue(build(noMatch, signedIn()).endsWith("Kane CLI: no files matched missing/*.md.\n"));
    }

    @Test
    void credentialsListShowsStoredTestMuCredentialsOnlyToThoseAllowed() {
        List<Credentials> store = SystemCredentialsProvider.getInstance().getCredentials();
        // Cleared first so entries added by other tests do not show up in the list.
        store.clear();
        store.add(new MagicPlugCredentialsImpl(CredentialsScope.GLOBAL, "testmu", "TestMu AI", "bob", "k"));
        // A plain anonymous credential that is not a TestMu AI kind, so it must never be listed.
        store.add(new BaseStandardCredentials(CredentialsScope.GLOBAL, "git", "Git key") { });
        KaneCliBuilder.DescriptorImpl descriptor = new KaneCliBuilder.DescriptorImpl();
        Jenkins.get().granted.clear();
        // Without granted permissions, only the saved value is offered, so the form keeps it; an
        // item whose check always answers false gives the same result.
        assertEquals(List.of("saved"), values(descriptor.doFillCredentialsIdItems(null, "saved")));
        assertEquals(List.of("saved"), values(descriptor.doFillCredentialsIdItems(p -> false, "saved")));
        Jenkins.get().granted.add(Jenkins.ADMINISTER);
        // After ADMINISTER is granted the order is the none entry, then the matching ID, then the
        // saved value, which is not listed yet and so is appended last.
        assertEquals(List.of("", "testmu", "saved"), values(descriptor.doFillCredentialsIdItems(null, "saved")));
    }

    private static List<String> values(ListBoxModel model) {
        // Compares option values (IDs), not display names.
        return model.stream().map(o -> o.value).collect(Collectors.toList());
    }

    @Test
    void formFlagsObjectiveWithTestFilesAndBindsEveryFieldToASetterWithItsDefault() throws Exception {
        KaneCliBuilder.DescriptorImpl descriptor = new KaneCliBuilder.DescriptorImpl();
        // doCheckTestFiles takes the test files and the objective: an error when both are set, OK
        // when the objective is blank or the test files are null.
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckTestFiles("t/*.md", "o").kind);
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckTestFiles("t/*.md", " ").kind);
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckTestFiles(null, "o").kind);

        String form = Files.readString(Path.of(
                "src/main/resources/com/galronia/jenkins/kane/KaneCliBuilder/config.jelly"));
        // Matches a field="name"> attribute followed by a single self-closing control and captures
        // its optional default, e.g. a default="300" control yields group 3 = "300".
        Matcher field = Pattern.compile("field=\"(\\w+)\">\\s*<\\S+?( default=\"(.*?)\")?/>").matcher(form);
        KaneCliBuilder step = new KaneCliBuilder();
        int fields = 0;
        for (; field.find(); fields++) {
            // Capitalises the field name to build the setter and getter names, e.g. testFiles
            // becomes TestFiles.
            String name = Character.toUpperCase(field.group(1).charAt(0)) + field.group(1).substring(1);
            // The setter must carry @DataBoundSetter; orElseThrow fails the test for a form field
            // that has none.
            Method setter = Arrays.stream(KaneCliBuilder.class.getMethods())
                    .filter(m -> m.getName().equals("set" + name) && m.isAnnotationPresent(DataBoundSetter.class))
                    .findFirst().orElseThrow();
            Class<?> type = setter.getParameterTypes()[0];
            // Boolean properties are read through isX and all others through getX.
            Method getter = KaneCliBuilder.class.getMethod((type == boolean.class ? "is" : "get") + name);
            // With no default attribute a fresh builder must return false for booleans and null
            // for others, compared as text through String.valueOf.
            String fallback = field.group(3) == null ? (type == boolean.class ? "false" : "null") : field.group(3);
            assertEquals(fallback, String.valueOf(getter.invoke(step)), name);
            // A blank or non-positive value falls back to the form's default.
            if (type != boolean.class) {
                // -1 probes int fields and a single space probes the rest, which are invoked as
                // String setters.
                setter.invoke(step, type == int.class ? (Object) (-1) : " ");
                assertEquals(fallback, String.valueOf(getter.invoke(step)), name);
            }
        }
        // Twelve fields, so adding or removing a form field means updating this count.
        assertEquals(12, fields);
    }
}
