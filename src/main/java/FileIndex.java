/*
 * Flattens the file types into parallel arrays of dotted lowercase extensions and their owning
 * FileInfo, so find can map a file name to its type by suffix.
 */
import java.util.Vector;

public final class FileIndex
{
    final String[] extensions;
    boolean hasIcons;
    private final FileInfo[] owners;

    public FileIndex(FileInfo[] infos)
    {
        Vector names = new Vector();
        Vector infoOfName = new Vector();

        // A null array yields empty tables; hasIcons becomes true if any type has an icon.
        for (int i = 0; (infos != null) && (i < infos.length); i++)
        {
            hasIcons |= (infos[i].icon != null);

            for (int j = 0; j < infos[i].extensions.length; j++)
            {
                names.addElement("." + infos[i].extensions[j].toLowerCase());
                infoOfName.addElement(infos[i]);
            }
        }

        extensions = new String[names.size()];
        owners = new FileInfo[names.size()];
        names.copyInto(extensions);
        infoOfName.copyInto(owners);
    }

    FileInfo find(String name)
    {
        String lowerName = name.toLowerCase();

        // The first match wins, so an extension listed by two types resolves to the earlier type.
        for (int i = 0; i < extensions.length; i++)
        {
            if (lowerName.endsWith(extensions[i]))
            {
                return owners[i];
            }
        }

        return null;
    }
}
