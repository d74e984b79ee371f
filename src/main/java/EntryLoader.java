/*
 * Thread that lists the canvas's current path and passes the entries back to it; a security
 * failure shows a permission notice, and I/O errors are only printed.
 */
import java.io.IOException;

public final class EntryLoader extends Thread
{
    private final FileBrowserCanvas canvas;

    EntryLoader(FileBrowserCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        try
        {
            canvas.setEntries(FileStructure.getInstance().list(FileBrowserCanvas.pathOf(canvas)));
        }
        catch (SecurityException sx)
        {
            canvas.showPermissionNotice();
        }
        catch (IOException iox)
        {
            iox.printStackTrace();
        }
    }
}
