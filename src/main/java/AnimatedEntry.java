/**
 * An ImageEntry that also carries a frame count; its resized copies keep that count and stay
 * AnimatedEntry instances.
 */
public final class AnimatedEntry extends ImageEntry
{
    final int frameCount;

    AnimatedEntry(String name, int kind, int width, int height, String fileUrl, int frameCount)
    {
        super(name, kind, width, height, fileUrl);
        this.frameCount = frameCount;
    }

    ImageEntry resized(int newWidth, int newHeight)
    {
        return new AnimatedEntry(name, kind, newWidth, newHeight, fileUrl, frameCount);
    }
}
