/*
 * Checks GIF saving on the phone. A three-frame 40 x 40 animation typed down to width 20 must keep
 * all three frames at 20 x 20. A PNG whose left quarter is transparent, saved as GIF, must keep
 * that transparency and stay close to the test picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;

public class GifTest
{
    @Test
    public void animationIsSavedAtANewSizeWithAllItsFrames() throws Exception
    {
        File folder = Phone.folder("gif");
        Phone.image(folder, "anim.gif", 40, 40, 3);
        Phone.start();
        Phone.type(Phone.open("gif/anim.gif"), "Lebar: ", "20");
        // Format index 1 is GIF in the save form.
        Phone.saveAs("gif", "small", 1);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(folder, "small.gif")));
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++)
        {
            assertEquals(20, reader.read(i).getWidth());
            // The height follows the width: 40 x 40 at width 20 gives 20 x 20.
            assertEquals(20, reader.read(i).getHeight());
        }
    }

    @Test
    public void pngWithTransparencyIsSavedAsGifKeepingIt() throws Exception
    {
        File folder = Phone.folder("gif");
        Phone.image(folder, "alpha.png", 40, 20);
        Phone.start();
        Phone.open("gif/alpha.png");
        Phone.saveAs("gif", "alpha", 1);

        File gif = new File(folder, "alpha.gif");
        BufferedImage image = ImageIO.read(gif);
        // (0,0) lies in the transparent left quarter, so its alpha byte is 0; (39,19) is opaque,
        // alpha 255.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertEquals(255, image.getRGB(39, 19) >>> 24);
        // distance skips the left quarter, so only the opaque colours are compared, within 10 per
        // channel on average.
        assertTrue(Phone.distance(gif) < 10);
    }
}
