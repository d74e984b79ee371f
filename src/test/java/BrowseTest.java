/*
 * Drives the image picker on the emulated phone. It builds a folder holding a subfolder, a text
 * file and three images, then enters it. It checks the listing order and the range of selectable
 * entries, marks two images and checks the options form they reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BrowseTest
{
    @Test
    public void pickerListsFoldersThenSortedImagesAndHandsOverTheMarkedOnes() throws Exception
    {
        File folder = Phone.folder("browse");
        new File(folder, "sub").mkdir();
        new File(folder, "notes.txt").createNewFile();
        Phone.image(folder, "z.PNG", 4, 3);
        Phone.image(folder, "b.jpg", 8, 6);
        Phone.image(folder, "a.gif", 2, 2);

        Phone.keys(Phone.start(), Phone.FIRE);
        FileBrowserCanvas picker = Phone.await(FileBrowserCanvas.class);
        Phone.enter(picker, "c:/");
        Phone.enter(picker, "browse/");
        // Leaves the folder and enters it again before the listing is read.
        Phone.enter(picker, "..");
        Phone.enter(picker, "browse/");
        Vector<?> names = Phone.entries(picker);
        // Folders come first, then the images by name, and the text file last.
        assertEquals(Arrays.asList("..", "sub/", "a.gif", "b.jpg", "z.PNG", "notes.txt"), names);
        // The selectable range covers the images, index 2 (a.gif) up to 5 exclusive, which ends at
        // z.PNG, index 4.
        assertEquals(2, Phone.field(picker, "selectStart"));
        assertEquals(5, Phone.field(picker, "selectEnd"));

        Phone.menu(picker, 0);
        // From the first entry, three downs reach b.jpg at index 3 and one more reaches z.PNG;
        // each fire marks the focused image.
        Phone.keys(picker, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Choosing the same menu item again hands the marked images over.
        Phone.menu(picker, 0);

        Form options = Phone.awaitOptions();
        EntryChooser chooser = (EntryChooser) options.get(0);
        assertEquals(2, chooser.size());
        assertEquals("b.jpg", chooser.getString(0));
        assertEquals("z.PNG", chooser.getString(1));
        // Lebar shows the width of the first marked image, b.jpg, which is 8.
        assertTrue(Phone.text(options, "Lebar: ").equals("8"));
    }
}
