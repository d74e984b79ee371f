/**
 * Holds a pixel width and height in final fields; equals compares both dimensions and nothing
 * else.
 */
public final class ImageSize
{
    final int width, height;

    ImageSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public boolean equals(Object other)
    {
        return (other instanceof ImageSize) && (((ImageSize) other).width == width)
                && (((ImageSize) other).height == height);
    }
}
