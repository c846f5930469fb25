package weps.boot.msi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

/**
 * MSInstaller sets up the default directory structure and copies necessary
 * library info and the executable necessary for deployment.
 * 
 */
public class MSInstaller {

	private static String build;
	private String buildDirFull = "/AppData/Roaming/.weps/NRCS_daily/";
	private String localWepsDir = "/Documents/My WS_WEPS Files/";
	private String programFilesDir = "/WEPS/";

	public MSInstaller() {

		buildDirFull = System.getProperty("user.home") + buildDirFull;
		localWepsDir = System.getProperty("user.home") + localWepsDir;
		programFilesDir = System.getenv("ProgramFiles") + programFilesDir;
		build = chooseBuild();
	}

	public static void main(String[] args) {

		MSInstaller msi = new MSInstaller();
		// Must run before createFolders, which builds every build-specific folder from the
		// adjusted buildDirFull.
		if (!msi.renameDirectory())
			return;
		msi.createFolders();
		if (msi.copyFiles())
			System.out.println("Installation complete.");
		else
			System.err.println("ERROR: Executable and library info install failed to complete correctly.");
	}

	/**
	 * Allows the user to specify whether this is a daily, development or
	 * pre-release build
	 * 
	 * @return - String representing which type of build we are dealing with.
	 */
	private String chooseBuild() {

		String[] choices = { "NRCS Daily", "NRCS Development", "NRCS Pre-Release" };
		// Returns null if the dialog is closed or cancelled; renameDirectory then ends the install.
		String input = (String) JOptionPane.showInputDialog(null, "Which WEPS version are you installing?", "MSI WEPS Setup",
		        JOptionPane.QUESTION_MESSAGE, null, choices, choices[2]);
		System.out.println(input + " mode chosen...");
		return input;
	}

	/**
	 * Replaces NRCS_daily with the appropriate folder if it's development or
	 * pre-release
	 * 
	 * @return - False if the build name is invalid and the install must end
	 */
	private boolean renameDirectory() {

		switch (String.valueOf(build)) {
			case "NRCS Daily":
				System.out.println("No directory structure changes required...");
				break;
			case "NRCS Development":
				System.out.println("Changing directory structure to development standard...");
				buildDirFull = buildDirFull.replace("NRCS_daily", "NRCS_development");
				break;
			case "NRCS Pre-Release":
				System.out.println("Changing directory structure to pre-release standard...");
				buildDirFull = buildDirFull.replace("NRCS_daily", "NRCS_pre_release");
				break;
			default:
				System.err.println("ERROR: Invalid build name. Exiting MSI installer...");
				return false;
		}
		return true;
	}

	/**
	 * Creates appropriate folder structure necessary for WEPS to run
	 * 
	 */
	private void createFolders() {

		System.out.println("Creating folder structure necessary for WEPS execution...");

		File dataDir = new File(buildDirFull + "Data");
		if (!dataDir.exists())
			dataDir.mkdirs();

		File databaseDir = new File(buildDirFull + "DataBases");
		if (!databaseDir.exists())
			databaseDir.mkdirs();

		File devDir = new File(buildDirFull + "devWS_0.2.0");
		if (!devDir.exists())
			devDir.mkdirs();

		File dev2Dir = new File(buildDirFull + "devWSNRCS_0.2.0");
		if (!dev2Dir.exists())
			dev2Dir.mkdirs();

		File cacheDir = new File(buildDirFull + "filesCache");
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		File bootDir = new File(buildDirFull + "WepsBoot");
		if (!bootDir.exists())
			bootDir.mkdirs();

		File localDir = new File(localWepsDir + "LocalDB");
		if (!localDir.exists())
			localDir.mkdirs();

		File runsDir = new File(localWepsDir + "My WS_WEPS Runs");
		if (!runsDir.exists())
			runsDir.mkdirs();

		// Created as a directory named Project.wpj, not as a file.
		File projectDir = new File(localWepsDir + "Project.wpj");
		if (!projectDir.exists())
			projectDir.mkdirs();
	}

	/**
	 * Replaces backslashes with forward slashes
	 * 
	 * @param path
	 *            - the string containing the filepaths to fix
	 * @return - path with correctly replaced slashes
	 */
	private static String fixSlash(String path) {

		return path.replace('\\', '/');
	}

	/**
	 * Copies the executable bootloader to the local machine.
	 * 
	 * @return - True if the copy succeeded, false otherwise
	 */
	private boolean copyExe() {

		// Do some funky Java stuff to copy from the inside of a JAR file.
		InputStream exeStream = getClass().getClassLoader().getResourceAsStream("rsrc:WEPS_bootloader.exe");
		File exeDest = new File(programFilesDir + "WEPS_bootloader.exe");

		if (!exeDest.exists())
			exeDest.getParentFile().mkdirs();

		// Truncates and overwrites any existing file at the destination.
		try (exeStream; OutputStream exeOut = new FileOutputStream(exeDest)) {
			byte[] exeBuffer = new byte[1024];
			int exeLength;

			// read returns -1 at end of stream; each pass writes at most 1024 bytes, only as many
			// as were read.
			while ((exeLength = exeStream.read(exeBuffer)) > 0) {
				exeOut.write(exeBuffer, 0, exeLength);
			}
			return true;
		} catch (FileNotFoundException fnf) {
			JOptionPane.showMessageDialog(null, "Error: Unable to locate executable file.");
			System.err.println("Error: Unable to locate executable file.");
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "Error: Unable to copy executable file.");
			System.err.println("Error: Unable to copy executable file.");
		}

		return false;
	}

	/**
	 * Copies the library info information to the local machine.
	 * 
	 * @return - True if the copy succeeded, false otherwise
	 */
	private boolean copyLib() {

		// Do some funky Java stuff to copy from the inside of a JAR file.
		InputStream libStream = getClass().getClassLoader().getResourceAsStream("rsrc:libraries.wepsinfo");
		File libDest = new File(programFilesDir + "libraries.wepsinfo");

		if (!libDest.exists())
			libDest.getParentFile().mkdirs();

		try (libStream; OutputStream libOut = new FileOutputStream(libDest)) {
			byte[] libBuffer = new byte[1024];
			int libLength;

			// Same chunked copy as copyExe; an existing destination file is overwritten.
			while ((libLength = libStream.read(libBuffer)) > 0) {
				libOut.write(libBuffer, 0, libLength);
			}
			return true;
		} catch (FileNotFoundException fnf) {
			JOptionPane.showMessageDialog(null, "Error: Unable to locate library file.");
			System.err.println("Error: Unable to locate library file.");
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "Error: Unable to copy library file.");
			System.err.println("Error: Unable to copy library file.");
		}

		return false;
	}

	/**
	 * Copies information to the local computer
	 * 
	 * @return - True if copies were successful, false otherwise
	 */
	private boolean copyFiles() {

		// Attempt to create the executable folder if it doesn't already exist.
		File executableDir = new File(programFilesDir);

		if (!executableDir.exists()) {
			System.out.println("Creating executable directory...");
			// Any mkdirs failure is reported as missing administrator rights, whatever the real
			// cause.
			if (!executableDir.mkdirs()) {
				System.err
				        .println("ERROR: You do not have administrator privileges. Unable to place executable and library info in Program Files Directory.");
				return false;
			}
		}

		// Short-circuits, so the library info is not copied if the executable copy fails.
		return copyExe() && copyLib();
	}
}
