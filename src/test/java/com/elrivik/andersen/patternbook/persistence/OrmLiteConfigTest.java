/*
 * Runs ViewerDatabaseConfigUtil in a separate JVM, with this test's java binary and classpath. Its
 * working directory is the temporary folder, so the res/raw folder made there receives its output.
 * The written ormlite_config.txt must match the one in src/main line for line, once any line
 * starting with the generated-on stamp is dropped from each file.
 */
package com.elrivik.andersen.patternbook.persistence;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Job: the ORM configuration tool (ViewerDatabaseConfigUtil.main, which README's command runs from
 * src/main) writes res/raw/ormlite_config.txt, the file that ApplicationOpenHelper reads.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmLiteConfigTest {
    @Rule
    public TemporaryFolder _work = new TemporaryFolder();

    @Test
    public void shippedConfigIsWhatTheToolWrites() throws Exception {
        File raw = _work.newFolder("res", "raw");

        // inheritIO sends the tool's output to the test's own log; an exit code of 0 is required
        // below.
        Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-classpath", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil").directory(_work.getRoot()).inheritIO().start();

        assertEquals(0, tool.waitFor());
        assertEquals(withoutDate(new File("src/main/res/raw/ormlite_config.txt")), withoutDate(new File(raw, "ormlite_config.txt")));
    }

    private static List<String> withoutDate(File config) throws IOException {
        List<String> lines = Files.readAllLines(config.toPath());
        lines.removeIf(line -> line.startsWith("# generated on"));
        return lines;
    }
}
