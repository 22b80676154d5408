/*
 * Feeds KaneCliSummary.parse hand-written NDJSON event lines together with an exit code, a row
 * label and the workspace path "/ws", and checks the status, the row per test and the one-line
 * description it derives. The lines are joined with CRLF, and one case starts with a line that is
 * not JSON, so parsing is exercised against both.
 */
package com.galronia.jenkins.kane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class KaneCliSummaryTest {

    private static KaneCliSummary parse(int rc, String label, String... lines) {
        // "/ws" is the workspace: plan paths under it are shown relative (/ws/t/a.md becomes
        // t/a.md), and paths elsewhere stay absolute.
        return KaneCliSummary.parse(String.join("\r\n", lines), rc, label, "/ws");
    }

    @Test
    void singleRunReadsTestMdDoneFirstAndLetsTheExitCodeDecide() {
        // Exit code 0 with test_md_done passed gives a pass despite run_end saying failed. The
        // 12.34 s duration prints as 12.3s, and the summary's newline plus space collapses to one
        // space.
        KaneCliSummary s = parse(0, "inline objective", "not json",
                "{\"type\":\"run_end\",\"status\":\"failed\",\"duration\":5,\"summary\":\"opened\\n the page\","
                        + "\"session_dir\":\"~/.testmuai/sessions/1\"}",
                "{\"type\":\"test_md_done\",\"overall_status\":\"passed\",\"duration_s\":12.34}");
        assertTrue(s.isPassed());
        assertEquals(List.of("PASS  inline objective  passed  12.3s"), s.getRows());
        assertEquals("Kane CLI: passed. 1/1 tests passed in 12.3s. opened the page", s.describe());
        assertEquals("~/.testmuai/sessions/1", s.getSessionDir());

        String passed = "{\"type\":\"run_end\",\"status\":\"passed\"}";
        // Each case is exit code, event line and expected status. Exit 0 with no events is
        // "unknown", 1 alone is "failed", and a passed run_end keeps "passed" under exit 1. Exits
        // 2 and 3 map to error and timeout, and any other n gives "exit n". No case passes, and
        // each row shows ?s with no duration.
        String[][] cases = {{"0", "", "unknown"}, {"1", "", "failed"}, {"1", passed, "passed"},
                {"2", passed, "error"}, {"3", passed, "timeout"}, {"7", passed, "exit 7"}};
        for (String[] c : cases) {
            KaneCliSummary r = parse(Integer.parseInt(c[0]), "x", c[1]);
            assertEquals(c[2], r.getStatus(), c[0]);
            assertFalse(r.isPassed(), c[0]);
            assertEquals(List.of("FAIL  x  " + c[2] + "  ?s"), r.getRows());
        }
    }

    @Test
    void suiteMatchesMembersByPathSuffixAndTakesTheSummarysTotals() {
        // An end event matches the planned path it is a suffix of: t/a.md and b.md match, while
        // ba.md matches none and is appended after the planned rows. c.md never ends and takes the
        // run's cancelled status. Authored-member ends count like member ends.
        KaneCliSummary s = parse(3, "suite",
                "{\"type\":\"testrun_plan\",\"members\":[{\"path\":\"/ws/t/a.md\"},{\"path\":\"/ws/t/b.md\"},"
                        + "{\"path\":\"/ws/t/c.md\"}]}",
                "{\"type\":\"testrun_member_end\",\"path\":\"ba.md\",\"status\":\"passed\",\"duration_s\":1}",
                "{\"type\":\"testrun_member_end\",\"path\":\"t/a.md\",\"status\":\"passed\",\"duration_s\":2}",
                "{\"type\":\"testrun_authored_member_end\",\"path\":\"b.md\",\"status\":\"failed\"}",
                "{\"type\":\"testrun_summary\",\"totals\":{\"tests\":5,\"passed\":2,\"broken\":1},\"duration_s\":9,"
                        + "\"upload\":\"failed\",\"execution\":{\"id\":\"e1\",\"status\":\"failed\"},\"cancelled\":true}",
                "{\"type\":\"testrun_done\",\"overall_status\":\"cancelled\"}");
        assertEquals("cancelled", s.getStatus());
        assertFalse(s.isPassed());
        assertEquals(List.of("PASS  t/a.md  passed  2.0s", "FAIL  t/b.md  failed  ?s", "FAIL  t/c.md  cancelled  ?s",
                "PASS  ba.md  passed  1.0s"), s.getRows());
        // Counts come from the summary's totals (2 of 5), not from the four rows, followed by
        // broken, upload, execution and cancelled notes.
        assertEquals("Kane CLI: failed. 2/5 tests passed in 9.0s. 1 broken, evidence upload failed, execution e1, "
                + "cancelled before every member finished", s.describe());

        // A test planned twice takes one end event each, in stream order.
        KaneCliSummary twice = parse(1, "suite",
                "{\"type\":\"testrun_plan\",\"members\":[{\"path\":\"/ws/t/a.md\"},{\"path\":\"/ws/t/a.md\"}]}",
                "{\"type\":\"testrun_member_end\",\"path\":\"t/a.md\",\"status\":\"passed\"}",
                "{\"type\":\"testrun_member_end\",\"path\":\"t/a.md\",\"status\":\"failed\"}");
        assertEquals(List.of("PASS  t/a.md  passed  ?s", "FAIL  t/a.md  failed  ?s"), twice.getRows());
        assertEquals("Kane CLI: failed. 1/2 tests passed", twice.describe());

        // With no plan, the end event alone makes the row. Exit 0 and the execution status passed
        // give a pass, counted 1/1 from the rows.
        KaneCliSummary done = parse(0, "suite",
                "{\"type\":\"testrun_member_end\",\"path\":\"a.md\",\"status\":\"passed\"}",
                "{\"type\":\"testrun_summary\",\"execution\":{\"status\":\"passed\"}}");
        assertTrue(done.isPassed());
        assertEquals("Kane CLI: passed. 1/1 tests passed", done.describe());
    }

    @Test
    void invalidPlanRejectsEveryMemberAndRunsNothing() {
        // An invalid plan gives its own status whatever the exit code. Members without a failure
        // are "not run", and those with one are "rejected" with the reason's newline collapsed.
        KaneCliSummary s = parse(2, "suite",
                "{\"type\":\"testrun_plan\",\"valid\":false,\"members\":[{\"path\":\"/ws/a.md\"},"
                        + "{\"path\":\"/elsewhere/b.md\",\"failure\":\"empty\\nfile\"}]}");
        assertEquals("invalid plan", s.getStatus());
        assertEquals(List.of("FAIL  a.md  not run  ?s", "FAIL  /elsewhere/b.md  rejected (empty file)  ?s"), s.getRows());
        assertEquals("Kane CLI: failed. 0/2 tests passed. the suite plan is invalid, nothing ran", s.describe());
    }
}
