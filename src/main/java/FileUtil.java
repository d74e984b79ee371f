/*
 * Opens a file for writing from empty, creating it if absent, and deletes a file only when it
 * exists.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil
{
    static OutputStream openOutput(String url) throws IOException
    {
        FileConnection file = (FileConnection) Connector.open(url);

        // Truncating makes the stream overwrite from the start instead of leaving old trailing
        // bytes.
        if (file.exists())
        {
            file.truncate(0);
        }
        else
        {
            file.create();
        }

        return file.openOutputStream();
    }

    static void deleteFile(String url) throws IOException
    {
        FileConnection file = (FileConnection) Connector.open(url);

        if (file.exists())
        {
            file.delete();
        }

        file.close();
    }
}
