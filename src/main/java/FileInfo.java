/*
 * Immutable file type description: a label, its extensions, and an icon that may be null.
 */
import javax.microedition.lcdui.Image;

public final class FileInfo
{
    final String label;
    final String[] extensions;
    final Image icon;

    public FileInfo(String label, String[] extensions, Image icon)
    {
        this.label = label;
        this.extensions = extensions;
        this.icon = icon;
    }
}
