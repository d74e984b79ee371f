/*
 * Checks JPEG saving. A 96 x 64 JPEG set to width 48 is saved as JPEG and as PNG at 48 x 32
 * through a temp file that the exit deletes. A PNG is saved as JPEG at its own size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JpegTest
{
    /**
     * Reads the file back, checks its size, and checks that it is within 10 per channel on average
     * of the test picture, printing the distance on failure.
     */
    static void assertSaved(File file, int width, int height) throws Exception
    {
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        assertTrue(file + " " + Phone.distance(file), Phone.distance(file) < 10);
    }

    @Test
    public void jpegIsSavedAtHalfSizeAsJpegAndPngThroughTheTempFolder() throws Exception
    {
        File folder = Phone.folder("jpeg");
        Phone.image(folder, "photo.jpg", 96, 64);
        File temp = new File(Phone.c, "other/morph0.tmp");
        // Deleted first, so the size measured later comes from this run only.
        temp.delete();
        Phone.start();
        Phone.type(Phone.open("jpeg/photo.jpg"), "Lebar: ", "48");

        Phone.saveAs("jpeg", "half", 0);
        assertSaved(new File(folder, "half.jpg"), 48, 32);
        // The temp file holds the full 96 x 64 source at 4 bytes a pixel, 24576 bytes, not the
        // halved picture.
        assertEquals(96 * 64 * 4, temp.length());
        // The same name with format 2, PNG, so half.jpg and half.png both exist.
        Phone.saveAs("jpeg", "half", 2);
        assertSaved(new File(folder, "half.png"), 48, 32);

        // Back to the main menu first, since Keluar is chosen there.
        Phone.command("Kembali");
        Phone.await(MainMenu.class);
        Phone.command("Keluar");
        assertFalse("Keluar deletes the temp files", temp.exists());
    }

    @Test
    public void pngIsSavedAsJpeg() throws Exception
    {
        File folder = Phone.folder("jpeg");
        Phone.image(folder, "flat.png", 30, 20);
        Phone.start();
        Phone.open("jpeg/flat.png");
        Phone.saveAs("jpeg", "flat", 0);
        assertSaved(new File(folder, "flat.jpg"), 30, 20);
    }
}
