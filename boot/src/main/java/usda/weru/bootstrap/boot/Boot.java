/*
 * Shows installer progress in a window built on the first updateBootDialog call, then appends to
 * it or rewrites its last line. main hands its arguments to a JarInstaller and runs it.
 */
package usda.weru.bootstrap.boot;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Boot
{

    /**
     * Stays null until updateBootDialog first runs, so replaceLastLine must not be called before
     * that.
     */
    static JTextArea textArea;

    public static void updateBootDialog(String text)
    {
        if (textArea == null)
        {
            textArea = new JTextArea(10, 40);
            textArea.setEditable(false);
            JFrame frame = new JFrame("WEPS Boot");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JScrollPane(textArea));
            frame.pack();
            frame.setVisible(true);
        }
        textArea.append(text);
    }

    public static void replaceLastLine(String text)
    {
        String shown = textArea.getText();
        // Searching from length-2 skips a trailing newline, so for "a\nb\n" the search finds index
        // 1 and start is 2, replacing "b\n".
        int start = shown.lastIndexOf('\n', shown.length() - 2) + 1;
        textArea.replaceRange(text, start, shown.length());
    }

    public static void main(String[] args)
    {
        // With two arguments the installer picks its own lib folder; a third argument names it.
        JarInstaller jarInstaller = args.length > 2 ? new JarInstaller(args[0], args[1], args[2])
                : new JarInstaller(args[0], args[1]);
        jarInstaller.install();
    }

}
