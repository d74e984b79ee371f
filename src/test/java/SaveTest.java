/*
 * Checks that a PNG set to width 20 is saved into a folder made from the folder picker, and then
 * saved in place twice. Also checks that an empty quality ends in an error alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void pngIsSavedAsPngIntoANewFolderAndInPlace() throws Exception
    {
        File folder = Phone.folder("save");
        // Leftovers from an earlier run go first, the file before its folder, since a folder must
        // be empty to be deleted.
        new File(folder, "baru/hasil kecil.png").delete();
        new File(folder, "baru").delete();
        File png = Phone.image(folder, "alpha.png", 40, 20);
        Phone.start();
        Phone.type(Phone.open("save/alpha.png"), "Lebar: ", "20");

        FileBrowserCanvas picker = Phone.saveAsIn("save");
        // Menu item 0 of the folder picker makes a new folder; item 1 picks the folder shown.
        Phone.menu(picker, 0);
        Phone.type(Phone.awaitForm("Folder Baru"), "Nama folder", "baru");
        Phone.command("OK");
        Phone.enter(picker, "baru/");
        Phone.menu(picker, 1);
        // The alert has no title, hence the "null" prefix; format 2 is PNG.
        assertEquals("null: Gambar disimpan", Phone.save("hasil kecil", 2, null));

        File saved = new File(folder, "baru/hasil kecil.png");
        BufferedImage image = ImageIO.read(saved);
        assertEquals(20, image.getWidth());
        // 40 x 20 at width 20 gives height 10, the aspect kept.
        assertEquals(10, image.getHeight());
        // Pixel (0,0) stays transparent in the saved PNG.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertTrue(Phone.distance(saved) < 8);
        // The file carries a Software text chunk, keyword and text split by a zero byte, found by
        // reading the bytes as Latin-1.
        assertTrue(new String(Phone.read(saved), "ISO-8859-1").contains("Software\0Dibuat dengan ImageMorpher 1.0"));

        // Saving twice checks that, after the confirmation, Simpan rewrites the opened file at 20
        // x 10 each time.
        for (int i = 0; i < 2; i++)
        {
            Phone.command("Simpan");
            Phone.awaitForm("Konfirmasi");
            Phone.command("\u041e\u041a");
            assertEquals("Gambar disimpan", Phone.await(Alert.class).getString());
            assertEquals(20, ImageIO.read(png).getWidth());
            assertEquals(10, ImageIO.read(png).getHeight());
            Phone.command(Alert.DISMISS_COMMAND.getLabel());
            // Waits for the options form, so the next Simpan acts on it.
            Phone.awaitShown(Phone.midlet.optionsForm);
        }
    }

    @Test
    public void aBadQualityShowsTheAlert() throws Exception
    {
        Phone.image(Phone.folder("save"), "q.png", 4, 4);
        Phone.start();
        Phone.open("save/q.png");
        Phone.menu(Phone.saveAsIn("save"), 1);
        // Format 0 is JPEG; an empty quality gives an alert titled Kesalahan.
        assertTrue(Phone.save("q", 0, "").startsWith("Kesalahan"));
    }
}
