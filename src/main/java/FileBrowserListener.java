/*
 * Callback for browser commands with the selected files, and for closing the browser.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface FileBrowserListener
{
    void onCommand(Displayable browser, Command c, String[] files);

    void onClose();
}
