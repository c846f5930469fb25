/*
 * Runs the packaged installer in a child JVM for each test and answers its build-choice dialogs
 * from the command-line choices. The tests then inspect the folders it created under a temporary
 * home and under the folder named by the ProgramFiles variable. install starts the child with this
 * class as its main and returns the child's combined output. The child's main polls for dialogs
 * with a Swing timer, while the jar's own main and later MSInstaller runs share one class loader.
 */
package weps.boot.msi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.eclipse.jdt.internal.jarinjarloader.JarRsrcLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSInstallerIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The installer's own JVM: starts the jar's main class as java -jar does,
	 * then runs MSInstaller again once for each further choice, answering each
	 * build dialog with the next choice ("Cancel" cancels it).
	 */
	public static void main(String[] choices) throws Exception {
		Iterator<String> answers = Arrays.asList(choices).iterator();
		// The timer polls every 50 ms on the event thread and answers every showing dialog with
		// the next choice in order.
		new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					String choice = answers.next();
					// Setting the input value before the value makes the input dialog return the
					// chosen text. For "Cancel" the input stays unset, so the dialog yields no
					// build name.
					if (!choice.equals("Cancel"))
						pane.setInputValue(choice);
					pane.setValue(choice);
				}
		}).start();
		// This first run uses up the first choice.
		JarRsrcLoader.main(new String[0]);
		// Reusing the loader left as the context loader means later runs see the classes and
		// static state of the first.
		ClassLoader rsrcLoader = Thread.currentThread().getContextClassLoader();
		// Starts at 1 because the first choice was answered during the JarRsrcLoader run.
		for (int i = 1; i < choices.length; i++)
			rsrcLoader.loadClass("weps.boot.msi.MSInstaller").getMethod("main", String[].class).invoke(null,
			        (Object) new String[0]);
		// The running Swing timer keeps the event thread alive, so the JVM must be ended
		// explicitly.
		System.exit(0);
	}

	private String install(File programFiles, String... choices) throws Exception {
		// The child shares this test's class path and gets a user.home under the temporary folder,
		// so nothing is written to the real home.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
		        "-Duser.home=" + tmp.getRoot() + "/home", "-cp", System.getProperty("java.class.path"),
		        MSInstallerIT.class.getName());
		pb.command().addAll(Arrays.asList(choices));
		// The installer places its WEPS folder under this path, as the copied-files check below
		// shows.
		pb.environment().put("ProgramFiles", programFiles.getPath());
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Passing the output as the message shows the child's log when the exit code is not 0.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void installLaysOutTheChosenBuildAndCopiesBothFiles() throws Exception {
		File pf = new File(tmp.getRoot(), "pf");
		assertTrue(install(pf, "NRCS Development").contains("Installation complete."));
		assertEquals(6, new File(tmp.getRoot(), "home/AppData/Roaming/.weps/NRCS_development").list().length);
		assertEquals(3, new File(tmp.getRoot(), "home/Documents/My WS_WEPS Files").list().length);
		for (String name : new String[] { "WEPS_bootloader.exe", "libraries.wepsinfo" })
			assertArrayEquals(getClass().getResourceAsStream("/" + name).readAllBytes(), bytes(new File(pf, "WEPS/" + name)));
	}

	@Test
	public void unmakeableProgramFilesReportsMissingAdminRights() throws Exception {
		// A plain file where the folder should go makes its creation fail, which the installer
		// reports as missing administrator rights. The file stays empty.
		File plain = tmp.newFile("pf");
		String out = install(plain, "NRCS Daily");
		assertTrue(out.contains("ERROR: You do not have administrator privileges."));
		assertTrue(out.contains("ERROR: Executable and library info install failed to complete correctly."));
		assertEquals(0, bytes(plain).length);
	}

	@Test
	public void cancelledChoiceEndsTheInstall() throws Exception {
		File pf = new File(tmp.getRoot(), "pf");
		// A cancelled choice must stop the install before any folder is made.
		assertTrue(install(pf, "Cancel").contains("ERROR: Invalid build name."));
		assertFalse(new File(tmp.getRoot(), "home/AppData").exists());
		assertFalse(new File(tmp.getRoot(), "home/Documents").exists());
		assertFalse(pf.exists());
	}

	@Test
	public void secondRunInOneJvmStartsFromTheDefaultPaths() throws Exception {
		// Two choices give two runs in one JVM. Both build folders must appear, so the second run
		// does not keep the first run's paths.
		install(new File(tmp.getRoot(), "pf"), "NRCS Daily", "NRCS Pre-Release");
		String[] builds = new File(tmp.getRoot(), "home/AppData/Roaming/.weps").list();
		Arrays.sort(builds);
		assertArrayEquals(new String[] { "NRCS_daily", "NRCS_pre_release" }, builds);
	}
}
