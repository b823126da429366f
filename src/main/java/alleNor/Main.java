/*
 * Compares each regular file under the first directory tree, in parallel, with the file at the
 * same relative path under the second tree, byte by byte. Mismatches and read failures are printed
 * and counted. Files missing from the second tree are skipped, and files only in it are never
 * visited. The exit status is 1 when any error was counted.
 */
package alleNor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class Main {
    public static void main(final String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: alleNor.java <Path0> <Path1>");
            return;
        }

        final var path0 = args[0];
        final var path1 = args[1];
        System.out.println("Path0: " + path0);
        System.out.println("Path1: " + path1);

        final var start = System.currentTimeMillis();
        // Atomic because the parallel forEach updates these counters from several threads.
        final var count = new AtomicLong();
        final var countErr = new AtomicLong();

        // Each worker thread reuses its own 8192-byte buffers across files, so concurrent reads
        // never share an array.
        final var bufs0 = ThreadLocal.withInitial(() -> new byte[8192]);
        final var bufs1 = ThreadLocal.withInitial(() -> new byte[8192]);

        final var root = Path.of(path0);
        try (final var walk = Files.walk(root)) {
            walk
                    .parallel()
                    .filter(Files::isRegularFile)
                    .forEach(f0 -> {
                        final var cnt = count.incrementAndGet();
                        if (cnt % 10000 == 0) {
                            System.out.println(cnt);
                        }

                        // Keeps the leading separator: root /a and file /a/x/y give rel /x/y,
                        // which Path.of joins with /b into /b/x/y.
                        final var rel = f0.toString().substring(root.toString().length());
                        final var f1 = Path.of(path1, rel);

                        final var buf0 = bufs0.get();
                        final var buf1 = bufs1.get();

                        try (
                                final var is0 = Files.newInputStream(f0);
                                final var is1 = Files.newInputStream(f1);
                        ) {
                            while (true) {
                                final int len0 = is0.read(buf0);
                                final int len1 = is1.read(buf1);
                                // Reads are paired step by step, so one stream reaching end (-1)
                                // before the other counts as a mismatch.
                                if (len0 != len1) {
                                    System.out.println(rel + ": Length mismatch");
                                    countErr.incrementAndGet();
                                    break;
                                }
                                if (len0 == -1) {
                                    break;
                                }
                                // Only the first len0 bytes are fresh; the rest of each buffer
                                // holds earlier data.
                                if (!Arrays.equals(buf0, 0, len0, buf1, 0, len1)) {
                                    System.out.println(rel + ": Data mismatch");
                                    countErr.incrementAndGet();
                                    break;
                                }
                            }
                        } catch (final NoSuchFileException ignored) {
                        } catch (final Exception ex) {
                            // A missing file is not counted, since NoSuchFileException is caught
                            // above.
                            System.out.println(rel + ": Exception: " + ex.getClass().getName() + " " + ex.getMessage());
                            countErr.incrementAndGet();
                        }
                    });
        }

        System.out.println("Took " + (System.currentTimeMillis() - start) + "ms");
        System.out.println(count.get() + " files");
        System.out.println(countErr.get() + " errors");
        System.exit(countErr.get() > 0 ? 1 : 0);
    }
}
