/*
 * Downloads the jars named in a text list from a codebase URL into a local lib directory and
 * reports progress in Boot's dialog. A constructor fixes the codebase, the list file and the
 * target directory. install then reads the list into URLs, counting them in numLibs, and downloads
 * each one in list order. Each URL's last path segment becomes the file name, and the target path
 * is adjusted for pre-release sources and for the GUI jar. Read and download failures are shown in
 * the dialog and skipped rather than thrown.
 */
package usda.weru.bootstrap.boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Scanner;

public class JarInstaller
{

    private String libDir;
    private File   jarList;
    private String codebase;
    private int    numLibs;

    public JarInstaller(String codebase, String jarListLocation)
    {
        jarList = new File(jarListLocation);
        this.codebase = codebase;
        numLibs = 0;
        // This default target sits under the user's home and is created below if it is absent, so
        // downloads have somewhere to land.
        libDir = System.getProperty("user.home") + "/AppData/Roaming/.weps/NRCS_daily/Data/lib";
        System.out.println("Codebase: " + codebase);
        System.out.println("libDir: " + libDir);
        File libDirectory = new File(libDir);
        if (!libDirectory.exists())
        {
            System.err.println("Making the lib directory");
            libDirectory.mkdirs();
        }
    }

    /**
     * This constructor uses the given lib directory as it is and does not create it; installJar
     * creates parent directories for each file.
     */
    public JarInstaller(String codebase, String jarListLocation, String libdir)
    {
        jarList = new File(jarListLocation);
        this.codebase = codebase;
        libDir = libdir;
    }

    public void install()
    {
        // This call must come before the first progress line, because numLibs is only known once
        // the list has been read.
        LinkedList<URL> urls = getInstallList();
        Boot.updateBootDialog("Installing Libraries: (0/" + numLibs + ")\n");
        // The count is one-based, so for three jars the line shown while the first one downloads
        // reads (1/3).
        int counter = 1;
        for (URL url : urls)
        {
            Boot.replaceLastLine("Installing Libraries: (" + counter + "/" + numLibs + ")\n");
            counter++;
            installJar(url);
        }
    }

    private LinkedList<URL> getInstallList()
    {
        LinkedList<URL> urls = new LinkedList<URL>();
        try (Scanner sc = new Scanner(jarList))
        {

            while (sc.hasNextLine())
            {
                // Each line is appended directly to codebase, so codebase needs its trailing
                // slash. A malformed line throws MalformedURLException, which is an IOException,
                // so reading stops and the URLs gathered so far are kept.
                urls.add(new URL(codebase + sc.nextLine()));
                numLibs++;
            }
        } catch (IOException ioe)
        {
            System.err.println(ioe.getMessage());
            Boot.updateBootDialog("Unable to read the jar list: " + ioe.getMessage() + "\n");
        }

        return urls;
    }

    private void installJar(URL url)
    {

        try (BufferedInputStream in = new BufferedInputStream(url.openStream()))
        {
            
            String outURL = libDir + "/" + getURLEnd(url);
            // Collapses doubled slashes, such as those from a libDir that ends in a slash.
            outURL = outURL.replaceAll("//", "/");
            System.out.println("Downloading File: " + outURL);
            if (url.getPath().contains("NRCS_pre_release"))
            {
                // Moves the pre-release build's files into its own data tree instead of the daily
                // one.
                outURL = outURL.replace("NRCS_daily", "NRCS_pre_release");
            }
            // the gui jar goes next to the lib directory, not inside it
            if (outURL.contains("weps.gui-webstart.jar"))
            {
                outURL = outURL.replace("/lib", "");
                outURL = outURL.replace("\\lib", "");
            }
            // Needed for the GUI jar, whose parent is not the lib directory that was created
            // earlier.
            new File(outURL).getParentFile().mkdirs();
            try (FileOutputStream fileOut = new FileOutputStream(outURL))
            {
                byte data[] = new byte[1024];
                int count;

                // Copies in 1024-byte chunks until the end of the stream, overwriting any existing
                // file.
                while ((count = in.read(data, 0, data.length)) != -1)
                {
                    fileOut.write(data, 0, count);
                }
            }
        } catch (IOException ioe)
        {
            // shown above a blank line that the next progress line replaces, so it stays in view
            Boot.updateBootDialog("Unable to install " + url + ": " + ioe.getMessage() + "\n\n");
        }
    }

    private static String getURLEnd(URL url)
    {
        String path = url.getPath();
        // Returns the text after the last slash; for example, /a/lib/x.jar gives x.jar, and a path
        // ending in a slash gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void main(String[] args)
    {
        System.out.println("User dir: " + System.getProperty("user.home"));
        JarInstaller jarInstaller = new JarInstaller("https://downloads.example/wepstart/NRCS_daily/WebStartGui/", "F:/Build Files/weps.bootstrap/jars.txt",
                "C:/Users/someuser/AppData/Roaming/.weps/NRCS_daily/Data/lib");
        jarInstaller.install();

    }

}
