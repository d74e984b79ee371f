/**
 * Immutable image descriptor whose resize methods return new entries. With keepRatio, the other
 * side scales proportionally, rounded to nearest and at least 1: a 640×480 image with
 * withWidth(320, true) gets height (153600 + 320) / 640 = 240. Subclasses override resized to keep
 * their extra fields.
 */
public class ImageEntry
{
    final String name, fileUrl;
    final int kind, width, height;

    ImageEntry(String name, int kind, int width, int height, String fileUrl)
    {
        this.name = name;
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.fileUrl = fileUrl;
    }

    ImageEntry withWidth(int newWidth, boolean keepRatio)
    {
        return resized(newWidth, keepRatio ? scale(height, newWidth, width) : height);
    }

    ImageEntry withHeight(int newHeight, boolean keepRatio)
    {
        return resized(keepRatio ? scale(width, newHeight, height) : width, newHeight);
    }

    ImageSize getSize()
    {
        return new ImageSize(width, height);
    }

    ImageEntry resized(int newWidth, int newHeight)
    {
        return new ImageEntry(name, kind, newWidth, newHeight, fileUrl);
    }

    private static int scale(int side, int newOther, int other)
    {
        return Math.max(1, (side * newOther + other / 2) / other);
    }
}
