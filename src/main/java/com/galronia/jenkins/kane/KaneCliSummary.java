package com.galronia.jenkins.kane;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reduces the CLI's `--json` event stream to what a build log needs to show: did the
 * run pass, and a row per test. Both forms of the stream are understood: a single run
 * (`test_md_done` or `run_end`) and a suite (`testrun_plan` naming the members,
 * `testrun_member_end` / `testrun_authored_member_end` on each finish, `testrun_done`
 * and `testrun_summary` for the whole thing). Unknown event types are ignored.
 */
final class KaneCliSummary {

    private final List<JSONObject> events = new ArrayList<>();
    private final List<String> rows = new ArrayList<>();
    // Prefix stripped from member paths so rows show them relative to the workspace.
    private final String workspacePrefix;
    // The session folder reported by `run_end`. A local path, not a URL.
    private String sessionDir;

    private int total;
    private int passed;
    private String status = "";
    private String duration = "";
    private String link = "";
    private String detail = "";
    private boolean ok;

    private KaneCliSummary(String workspace) {
        // A separator is appended once: "/ws" becomes "/ws/", while "C:\ws\" is kept as is. The
        // workspace must not be null.
        workspacePrefix = !workspace.endsWith("/") && !workspace.endsWith("\\") ? workspace + "/" : workspace;
    }

    static KaneCliSummary parse(String stream, int rc, String label, String workspace) {
        KaneCliSummary s = new KaneCliSummary(workspace);
        // Splitting on an optional "\r" also handles CRLF output.
        for (String line : stream.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            try {
                s.events.add(new JSONObject(line));
            } catch (JSONException ignored) {
                // Not a JSON line; skipped.
            }
        }
        s.summarise(rc, label);
        return s;
    }

    private void summarise(int rc, String label) {
        boolean isTestrun = false;
        for (JSONObject e : events) {
            // A single event of any testrun_ type switches the whole stream to suite handling.
            if (e.optString("type").startsWith("testrun_")) isTestrun = true;
            // "Where it's saved" is a path, not a link to the test.
            if ("run_end".equals(e.optString("type"))
                    && !e.optString("session_dir").isEmpty())
                sessionDir = e.optString("session_dir");
        }
        if (isTestrun) summariseTestrun();
        else summariseSingle();

        // The exit code fills in a missing status or overrides the one from the
        // event stream.
        switch (rc) {
            case 0: status = status.isEmpty() ? "unknown" : status; break;
            case 1: status = status.isEmpty() ? "failed" : status; break;
            // Exit code 2 keeps an "invalid plan" status from the stream, so a rejected suite
            // still reads as such; any other status becomes "error".
            case 2: status = "invalid plan".equals(status) ? status : "error"; break;
            // Exit code 3 means the suite was cancelled but a single run timed out, so the same
            // code yields different statuses.
            case 3: status = isTestrun ? "cancelled" : "timeout"; break;
            default: status = "exit " + rc;
        }
        // Both must agree: exit code 0 with a status of "failed" or "unknown" is not a pass, and
        // neither is a "passed" stream with a non-zero exit.
        ok = rc == 0 && "passed".equals(status);
        if (!isTestrun) {
            passed = ok ? 1 : 0;
            // A single run is reported as one row named by the label.
            rows.clear();
            rows.add(row(label, ok, status, duration));
        } else if (rows.isEmpty()) {
            // A suite with no planned members and no end events still gets one row named by the
            // label.
            rows.add(row(label, ok, status, duration));
        }
        // Never report x/0, so an empty stream still shows one test.
        if (total == 0) total = 1;
    }

    private void summariseSingle() {
        JSONObject done = last("test_md_done");
        JSONObject end = last("run_end");
        if (done != null) {
            this.status = done.optString("overall_status");
            this.duration = num(done.opt("duration_s"));
            this.link = done.optString("share_url");
        } else if (end != null) {
            this.status = end.optString("status");
            this.duration = num(end.opt("duration"));
            this.link = end.optString("test_url");
        }
        // The detail comes only from run_end, even when test_md_done supplied the status.
        this.detail = (end != null) ? clean(end.optString("summary")) : "";
        total = 1;
    }

    private void summariseTestrun() {
        JSONObject plan = last("testrun_plan");
        JSONObject done = last("testrun_done");
        JSONObject sum = last("testrun_summary");

        List<JSONObject> ends = new ArrayList<>();
        for (JSONObject e : events) {
            String type = e.optString("type");
            if ("testrun_member_end".equals(type) || "testrun_authored_member_end".equals(type))
                ends.add(e);
        }
        JSONArray members = plan != null && plan.optJSONArray("members") != null
                ? plan.optJSONArray("members") : new JSONArray();

        // An invalid plan ran nothing: one failing row per member, with its rejection
        // reason where one is given.
        if (plan != null && plan.has("valid") && !plan.optBoolean("valid", true)) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.optJSONObject(i);
                if (m == null) continue;
                String failure = clean(m.optString("failure"));
                rows.add(row(display(m.optString("path")), false,
                        failure.isEmpty() ? "not run" : "rejected (" + failure + ")", ""));
            }
            this.status = "invalid plan";
            this.total = members.length();
            this.detail = "the suite plan is invalid, nothing ran";
            return;
        }

        boolean cancelled = (sum != null && sum.optBoolean("cancelled"))
                || (done != null && "cancelled".equals(done.optString("overall_status")));
        // A member with no recorded outcome is reported as cancelled or not run,
        // never as failed.
        String missing = cancelled ? "cancelled" : "not run";

        // org.json objects compare by identity here, so two identical end events are still
        // tracked, and reported, separately.
        Set<JSONObject> used = new HashSet<>();
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null) continue;
            JSONObject end = null;
            // The first end event in stream order whose path matches, and that no earlier member
            // took, wins.
            for (JSONObject e : ends) {
                if (!used.contains(e) && samePath(e.optString("path"), m.optString("path"))) {
                    end = e;
                    break;
                }
            }
            String st = end != null ? end.optString("status") : missing;
            boolean memberOk = end != null && "passed".equals(end.optString("status"));
            rows.add(row(display(m.optString("path")), memberOk, st,
                    end != null ? num(end.opt("duration_s")) : ""));
            if (end != null) used.add(end);
            if (memberOk) passed++;
        }
        // Outcomes that match no planned member still get their own rows.
        for (JSONObject end : ends) {
            if (used.contains(end)) continue;
            boolean memberOk = "passed".equals(end.optString("status"));
            rows.add(row(display(end.optString("path")), memberOk,
                    end.optString("status"), num(end.opt("duration_s"))));
            if (memberOk) passed++;
        }
        // Counts unmatched end events too, so this can exceed the number of planned members.
        total = rows.size();

        List<String> notes = new ArrayList<>();
        if (sum != null) {
            // The summary's totals, where present, override the counted ones.
            JSONObject totals = sum.optJSONObject("totals");
            if (totals != null) {
                // A non-numeric value leaves the counted figure in place.
                if (totals.has("tests")) total = totals.optInt("tests", total);
                if (totals.has("passed")) passed = totals.optInt("passed", passed);
                if (totals.optInt("broken") > 0) notes.add(totals.optInt("broken") + " broken");
                if (totals.optInt("skipped") > 0) notes.add(totals.optInt("skipped") + " skipped");
                if (totals.optInt("authored") > 0)
                    notes.add(totals.optInt("authored") + " authored on this run");
            }
            this.duration = num(sum.opt("duration_s"));
            String upload = sum.optString("upload");
            if (!upload.isEmpty() && !"ok".equals(upload)) notes.add("evidence upload " + upload);
            JSONObject execution = sum.optJSONObject("execution");
            if (execution != null && !execution.optString("id").isEmpty())
                notes.add("execution " + execution.optString("id"));
        }
        if (cancelled) notes.add("cancelled before every member finished");

        // testrun_done's status takes precedence over the summary's execution status.
        if (done != null) this.status = done.optString("overall_status");
        else if (sum != null && sum.optJSONObject("execution") != null)
            this.status = sum.optJSONObject("execution").optString("status");
        this.detail = String.join(", ", notes);
    }

    /**
     * Later events win when a type repeats.
     */
    private JSONObject last(String type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.equals(events.get(i).optString("type"))) return events.get(i);
        }
        return null;
    }

    private String display(String path) {
        // With prefix "/ws/", "/ws/tests/a.md" shows as "tests/a.md"; paths outside the workspace
        // are shown whole.
        return path.startsWith(workspacePrefix) ? path.substring(workspacePrefix.length()) : path;
    }

    private static boolean samePath(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        // Suffix matching only on a "/" boundary: "suite/a.md" matches "a.md", but "ba.md" does
        // not. An empty path never matches.
        return a.equals(b) || a.endsWith("/" + b) || b.endsWith("/" + a);
    }

    /**
     * For example "PASS  tests/a.md  passed  12.3s".
     */
    private static String row(String name, boolean ok, String status, String duration) {
        return (ok ? "PASS  " : "FAIL  ") + clean(name) + "  " + clean(status) + "  "
                + (duration.isEmpty() ? "?s" : duration + "s");
    }

    private static String clean(String v) {
        // Collapses line breaks and runs of spaces so each row and detail stays on one log line.
        return v == null ? "" : v.replaceAll("\\s+", " ").trim();
    }

    private static String num(Object v) {
        // Locale.ROOT keeps the decimal point a dot: 12.345 becomes "12.3". Null, JSON null and
        // non-numeric values give "", which a row shows as "?s".
        if (v == null || v == JSONObject.NULL) return "";
        try {
            return String.format(Locale.ROOT, "%.1f", Double.parseDouble(String.valueOf(v)));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    String describe() {
        StringBuilder sb = new StringBuilder("Kane CLI: ").append(ok ? "passed" : "failed")
                .append(". ").append(passed).append('/').append(total).append(" tests passed");
        if (!duration.isEmpty()) sb.append(" in ").append(duration).append('s');
        if (!detail.isEmpty()) sb.append(". ").append(detail);
        return sb.toString();
    }

    boolean isPassed() { return ok; }
    String getStatus() { return status; }
    String getLink() { return link; }
    List<String> getRows() { return rows; }
    String getSessionDir() { return sessionDir; }
}
