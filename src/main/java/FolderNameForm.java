/*
 * Form that asks for a folder name and creates that folder under the browser's current path; OK
 * and cancel commands go to the given listener.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FolderNameForm extends Form
{
    /**
     * Static and shared, so the listener can recognise OK by comparing against this instance.
     */
    static final Command okCommand = new Command("OK", Command.OK, 1);

    private final TextField nameField = new TextField("Nama folder", null, 32, TextField.ANY);

    public FolderNameForm(String title, CommandListener listener)
    {
        super(title);
        append(nameField);
        addCommand(okCommand);
        addCommand(new Command("Batal", Command.CANCEL, 2));
        setCommandListener(listener);
    }

    void createFolder(FileBrowserCanvas browser)
    {
        try
        {
            // The trailing slash marks the URL as a directory, which mkdir expects.
            FileConnection folder = (FileConnection) Connector.open("file:///"
                    + browser.getRelativePath() + nameField.getString() + "/");
            folder.mkdir();
            folder.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs even when creation failed, because errors are only printed.
        browser.invalidate();
    }
}
