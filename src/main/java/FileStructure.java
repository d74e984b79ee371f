/*
 * Shared singleton that lists a directory: the path "/" yields the file system roots, and any
 * other path is opened read-only as a file URL and listed.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStructure
{
    private static final FileStructure instance = new FileStructure();

    static FileStructure getInstance()
    {
        return instance;
    }

    Enumeration list(String path) throws IOException
    {
        if (path.equals("/"))
        {
            return FileSystemRegistry.listRoots();
        }

        FileConnection folder = (FileConnection) Connector.open("file://" + path, Connector.READ);

        try
        {
            return folder.list();
        }
        finally
        {
            // The connection is closed on every path once the enumeration has been obtained or the
            // listing has failed.
            folder.close();
        }
    }
}
