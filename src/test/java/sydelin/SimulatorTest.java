/*
 * Tests the scheduling simulator end to end by writing workloads to temporary files, running
 * Simulator on them and reading its trace from standard error, which every test captures into a
 * buffer. The cpu helper reduces that trace to one character per timeline row, so each algorithm's
 * schedule of the shared workload fits in one string. The other tests check the messages given for
 * an unknown algorithm, bad job lines and a missing file.
 */
package sydelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulatorTest {

    // A holds the CPU first, with the lowest priority; B, C and D arrive while it runs, in an order that differs
    // from their priority order (C first) and from their CPU burst order (D first).
    // D runs two iterations.
    private static final String WORKLOAD =
            "A 0 4 4 1 1\n" +
            "B 1 2 2 1 1\n" +
            "C 1 0 3 1 1\n" +
            "D 2 3 1 1 2\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit 4 makes a new instance for each test, so this buffer starts empty per test but keeps
     * collecting across calls within one test.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream saved_err;

    @Before
    public void captureErr() {
        saved_err = System.err;
        // Autoflush pushes each println into the buffer at once, so err.toString() sees all output
        // written so far.
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreErr() {
        System.setErr(saved_err);
    }

    private String workload(String content) throws IOException {
        // Returns the path of a fresh temporary file holding content; the rule deletes it after
        // the test.
        return Files.writeString(folder.newFile().toPath(), content).toString();
    }

    // Runs WORKLOAD as Main does and returns the job marked X in each timeline row ('.' when none)
    private String cpu(String algorithm) throws Exception {
        new Simulator(workload(WORKLOAD), algorithm).run();
        StringBuilder cpu = new StringBuilder();
        for (String line : err.toString().split("\n")) {
            // Only rows starting with digits, a colon and a tab are timeline rows, so the header
            // and summary lines are skipped.
            if (line.matches("\\d+:\t.*")) {
                int x = Arrays.asList(line.split("\t")).indexOf("X");
                // Column 0 is the time label, so column 1 is A: "1:\tX\tR\tR\t-\t" gives index 1,
                // which maps to 'A'.
                cpu.append(x < 0 ? '.' : (char) ('A' + x - 1));
            }
        }
        return cpu.toString();
    }

    @Test
    public void firstComeFirstServed() throws Exception {
        assertEquals("AAAABBCCCD.D.", cpu("ALG3"));
        String out = err.toString();
        assertTrue(out.contains("\n1:\tX\tR\tR\t-\t\n"));
        // Row 10 is the first '.' in the expected string, so no job holds the CPU there and D
        // shows B in its column between its two iterations.
        assertTrue(out.contains("\n10:\t-\t-\t-\tB\t\n"));
        // The summary table is compared character for character, spacing included.
        assertTrue(out.endsWith("A\t      5\t\t    0\nB\t      6\t\t    3\nC\t      9\t\t    5\nD\t      11\t\t    7\n\n"));
    }

    @Test
    public void nonPreemptivePriority() throws Exception {
        assertEquals("AAAACCCBBD.D.", cpu("ALG5"));
    }

    @Test
    public void preemptivePriority() throws Exception {
        assertEquals("ACCCBBDADAA.", cpu("ALG1"));
    }

    @Test
    public void nonPreemptiveShortestRemainingBurst() throws Exception {
        assertEquals("AAAADBBDCCC.", cpu("ALG2"));
    }

    @Test
    public void preemptiveShortestRemainingBurst() throws Exception {
        assertEquals("ABBDCDCCAAA.", cpu("ALG8"));
    }

    @Test
    public void roundRobinWithQuantumTwo() throws Exception {
        assertEquals("AABBCCDAACD.", cpu("ALG7"));
    }

    @Test
    public void unknownAlgorithm() throws Exception {
        SimulatorException e = assertThrows(SimulatorException.class, () -> cpu("ALG9"));
        assertEquals("Unknown scheduling algorithm ALG9", e.getMessage());
    }

    @Test
    public void invalidWorkloads() throws Exception {
        String[][] cases = {
                {" A 0 0 1 1 1", "Job description cannot start with white spaces"},
                {"A 0 0 1 1", "Exactly 6 elements required to describe a job (found 5)"},
                {"A x 0 1 1 1", "Syntax error"},
                {"A -1 0 1 1 1", "Invalid arrival time (should be non-negative)"},
                {"A 0 -1 1 1 1", "Invalid priority (should be non-negative)"},
                {"A 0 0 0 1 1", "Invalid CPU burst (should be strictly positive)"},
                {"A 0 0 1 0 1", "Invalid IO burst (should be strictly positive)"},
                {"A 0 0 1 1 0", "Invalid number of iterations (should be strictly positive)"},
        };
        for (String[] c : cases) {
            String file = workload("# comment\n" + c[0] + "\n");
            // The constructor alone throws, so workload errors surface before run is called.
            SimulatorException e = assertThrows(SimulatorException.class, () -> new Simulator(file, "ALG3"));
            assertEquals(c[1], e.getMessage());
            assertTrue(err.toString().contains(file + ", 2: " + c[1]));
        }

        String missing = folder.getRoot() + "/missing.txt";
        SimulatorException e = assertThrows(SimulatorException.class, () -> new Simulator(missing, "ALG3"));
        assertEquals(missing + " (No such file or directory)", e.getMessage());
    }
}
