/*
 * Runs alleNor.Main in a separate JVM against two temporary directory trees and checks its printed
 * report and exit code. Each test builds the trees with write, calls run, then reads the exit
 * field that run sets.
 */
package alleNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private int exit;

    /**
     * Launches the java binary under the current java.home with the test classpath, merging stderr
     * into stdout. All output is read before waitFor, so the exit code stored in exit is valid
     * only after this returns.
     */
    private String run(final String... args) throws Exception {
        final var cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "alleNor.Main"));
        cmd.addAll(List.of(args));
        final var p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final var out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exit = p.waitFor();
        return out;
    }

    /**
     * Creating parent directories first lets nested paths such as sub/data.txt be written in one
     * call.
     */
    private static void write(final File root, final String rel, final String text) throws Exception {
        final var f = root.toPath().resolve(rel);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    @Test
    public void reportsMismatchesAndExitsOne() throws Exception {
        final var a = tmp.newFolder("a");
        final var b = tmp.newFolder("b");
        write(a, "same.txt", "abc");
        write(b, "same.txt", "abc");
        write(a, "long.txt", "abcd");
        write(b, "long.txt", "ab");
        write(a, "sub/data.txt", "abc");
        write(b, "sub/data.txt", "abx");
        write(a, "missing.txt", "abc");
        write(a, "dir.txt", "abc");
        // In b, dir.txt is a directory, so reading it as a file fails; the IOException line below
        // depends on this.
        Files.createDirectory(b.toPath().resolve("dir.txt"));

        final var out = run(a.getPath(), b.getPath());
        assertEquals(1, exit);
        assertTrue(out, out.contains("/long.txt: Length mismatch"));
        assertTrue(out, out.contains("/sub/data.txt: Data mismatch"));
        assertTrue(out, out.contains("/dir.txt: Exception: java.io.IOException"));
        // The tree under a holds five files; the three asserted mismatches match the expected
        // error count.
        assertTrue(out, out.contains("5 files\n3 errors"));

        // Passing the same first root with a doubled and a trailing slash must still give the same
        // relative names and totals.
        final var again = run(a.getParent() + "//a/", b.getPath());
        assertEquals(1, exit);
        assertTrue(again, again.contains("/long.txt: Length mismatch"));
        assertTrue(again, again.contains("5 files\n3 errors"));
    }

    @Test
    public void equalTreesExitZero() throws Exception {
        final var a = tmp.newFolder("a");
        final var b = tmp.newFolder("b");
        write(a, "sub/f.txt", "abc");
        write(b, "sub/f.txt", "abc");

        final var out = run(a.getPath(), b.getPath());
        assertEquals(0, exit);
        assertTrue(out, out.contains("0 errors"));
    }

    @Test
    public void printsUsageWithOneArgument() throws Exception {
        // A single argument makes Main print its usage line instead of comparing.
        assertTrue(run("x").contains("Usage: alleNor.java <Path0> <Path1>"));
    }
}
