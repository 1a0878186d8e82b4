/*
 * Tests the static content packager end to end by starting it as its own Java process and checking
 * the files it leaves behind. The run helper starts it in a chosen working directory and returns
 * its combined output. The version helper reads back the version file written into that directory.
 * One test makes three runs in order against one target folder: a versioned run, an unversioned
 * run that must replace it, and a failing run.
 */
package com.brarolix.mt.commons.webapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionedContentPackagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the packager as a build step would: its own JVM, in a working directory of its own. */
    private String run(File workDir, int exitCode, String... args) throws Exception {
        // The command uses the JVM running the test, and the Surefire test class path when one is
        // set, so the child finds the same classes.
        final List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                VersionedContentPackager.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets a caller find exception text, such as
        // FileNotFoundException, in the returned string.
        final Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full output pipe cannot keep the
        // child from exiting.
        final String out = new String(org.apache.commons.io.IOUtils.toByteArray(p.getInputStream()), "UTF-8");
        assertEquals(out, exitCode, p.waitFor());
        return out;
    }

    private static String version(File workDir) throws Exception {
        return FileUtils.readFileToString(new File(workDir, "staticResourceVersion.properties"), "UTF-8").replace("staticResourceVersion=", "");
    }

    @Test
    public void copiesStaticContentIntoAVersionedFolderAndWritesTheVersion() throws Exception {
        final File src = tmp.newFolder("static");
        FileUtils.writeStringToFile(new File(src, "css/site.css"), "body{}", "UTF-8");
        // A .svn folder in the source must not reach the copy.
        FileUtils.writeStringToFile(new File(src, ".svn/entries"), "x", "UTF-8");
        final File js = tmp.newFolder("commonjs");
        FileUtils.writeStringToFile(new File(js, "lib/common.js"), "var a;", "UTF-8");
        final File target = tmp.newFolder("target");
        // A folder from an earlier version must be gone after the run, since only the new version
        // folder may remain.
        FileUtils.writeStringToFile(new File(target, "1234/old.css"), "stale", "UTF-8");
        final File work = tmp.newFolder("work");

        // Whole seconds taken before the run: a start at 1000.9 s gives 1000, so a version stamped
        // in that same second still passes.
        final long before = System.currentTimeMillis() / 1000;
        final String out = run(work, 0, src.getPath(), target.getPath(), "false", js.getPath());
        final String version = version(work);
        assertTrue(out, Long.parseLong(version) >= before && Long.parseLong(version) <= System.currentTimeMillis() / 1000);
        assertArrayEquals(new String[] { version }, target.list());
        final File versioned = new File(target, version);
        assertEquals("body{}", FileUtils.readFileToString(new File(versioned, "css/site.css"), "UTF-8"));
        assertEquals("var a;", FileUtils.readFileToString(new File(versioned, "lib/common.js"), "UTF-8"));
        assertFalse(new File(versioned, ".svn").exists());

        // With no extra folder this run gives no lib, and UNVERSIONED replaces the numbered
        // folder.
        run(work, 0, src.getPath(), target.getPath(), "true");
        assertEquals("UNVERSIONED", version(work));
        assertArrayEquals(new String[] { "UNVERSIONED" }, target.list());
        assertFalse(new File(target, "UNVERSIONED/lib").exists());

        // A missing source must give exit code 1.
        assertTrue(run(work, 1, new File(src, "missing").getPath(), target.getPath(), "true").contains("FileNotFoundException"));
    }
}
