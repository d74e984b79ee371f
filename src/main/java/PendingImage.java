/**
 * Describes an image kept on disk as rows of 4-byte ARGB pixels; the last entry in tempFiles holds
 * its pixels.
 */
final class PendingImage
{
    int width, height;
    boolean alpha;
    String[] tempFiles;

    PendingImage(int width, int height, boolean alpha, String[] tempFiles)
    {
        this.width = width;
        this.height = height;
        this.alpha = alpha;
        this.tempFiles = tempFiles;
    }
}
