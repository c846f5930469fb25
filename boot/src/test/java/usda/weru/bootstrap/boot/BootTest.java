/*
 * Drives Boot.main and JarInstaller against jars served from a temporary folder through a file:
 * codebase. The tests check where each jar lands, the progress text left in Boot.textArea, and
 * what happens when the list is missing or a jar is gone. Each served jar holds its own name as
 * bytes, so assertInstalled can compare contents. Each serve call also rewrites jars.txt in the
 * temporary root, so a test sees only its latest list.
 */
package usda.weru.bootstrap.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Serves the named jars from a folder as a file: codebase; jars.txt lists them.
    private String serve(String folder, String... names) throws IOException
    {
        File served = tmp.newFolder(folder);
        for (String name : names)
        {
            Files.write(new File(served, name).toPath(), name.getBytes());
        }
        Files.write(new File(tmp.getRoot(), "jars.txt").toPath(), String.join("\n", names).getBytes());
        // A folder URI ends with '/', so the codebase plus a jar name forms that jar's URL, as the
        // message checked at the end expects.
        return served.toURI().toString();
    }

    private void assertInstalled(File dir, String name) throws IOException
    {
        assertArrayEquals(name.getBytes(), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void bootInstallsTheListedJarsAndCountsThem() throws IOException
    {
        String codebase = serve("NRCS_daily", "a.jar", "b.jar", "weps.gui-webstart.jar");
        File lib = tmp.newFolder("Data", "lib");
        Boot.main(new String[] { codebase, tmp.getRoot() + "/jars.txt", lib.getPath() });
        assertInstalled(lib, "a.jar");
        assertInstalled(lib, "b.jar");
        // The webstart jar is placed in the lib folder's parent rather than in lib itself.
        assertInstalled(lib.getParentFile(), "weps.gui-webstart.jar");
        assertFalse(new File(lib, "weps.gui-webstart.jar").exists());
        String shown = Boot.textArea.getText();
        // The count line is rewritten in place, so only the final "(3/3)" remains in the text.
        assertTrue(shown.endsWith("Installing Libraries: (3/3)\n"));
        assertFalse(shown.contains("(2/3)"));
    }

    @Test
    public void defaultLibFolderIsMadeUnderUserHome() throws IOException
    {
        String codebase = serve("NRCS_daily", "a.jar");
        // Pointing user.home into the temporary folder keeps the default install path inside it.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        new JarInstaller(codebase, tmp.getRoot() + "/jars.txt").install();
        // The default lib path is built from the codebase's last folder name, here NRCS_daily,
        // under AppData/Roaming/.weps.
        assertInstalled(new File(tmp.getRoot(), "home/AppData/Roaming/.weps/NRCS_daily/Data/lib"), "a.jar");
    }

    @Test
    public void preReleaseCodebaseMakesAndFillsThePreReleaseFolder() throws IOException
    {
        String codebase = serve("NRCS_pre_release", "a.jar", "weps.gui-webstart.jar");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        Boot.main(new String[] { codebase, tmp.getRoot() + "/jars.txt" });
        File weps = new File(tmp.getRoot(), "home/AppData/Roaming/.weps");
        assertInstalled(new File(weps, "NRCS_pre_release/Data/lib"), "a.jar");
        assertInstalled(new File(weps, "NRCS_pre_release/Data"), "weps.gui-webstart.jar");
        // The daily lib folder must exist for list() to return an array, but it stays empty.
        assertEquals(0, new File(weps, "NRCS_daily/Data/lib").list().length);
    }

    @Test
    public void missingListOrFailedDownloadIsShownAndTheRestInstalled() throws IOException
    {
        String codebase = serve("NRCS_daily", "a.jar", "b.jar");
        File lib = tmp.newFolder("lib");
        // With no list file, nothing is installed and no exception escapes install.
        new JarInstaller(codebase, tmp.getRoot() + "/none.txt", lib.getPath()).install();
        assertEquals(0, lib.list().length);
        // Deleting a.jar from the served folder makes its download fail while b.jar still arrives,
        // and the count still reaches 2/2.
        new File(new File(URI.create(codebase)), "a.jar").delete();
        new JarInstaller(codebase, tmp.getRoot() + "/jars.txt", lib.getPath()).install();
        assertFalse(new File(lib, "a.jar").exists());
        assertInstalled(lib, "b.jar");
        String shown = Boot.textArea.getText();
        assertTrue(shown.contains("Unable to install " + codebase + "a.jar"));
        assertTrue(shown.endsWith("Installing Libraries: (2/2)\n"));
    }
}
