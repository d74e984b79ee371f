/*
 * Drives the emulated phone from the main menu to the Tentang form and checks its first item's
 * label, then presses Kembali and checks that the same MainMenu instance comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartTest
{
    @Test
    public void mainMenuOpensAboutAndReturns() throws Exception
    {
        MainMenu menu = Phone.start();

        Phone.keys(menu, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Form about = Phone.awaitForm("Tentang");
        assertEquals("ImageMorpher 1.0\n", ((StringItem) about.get(0)).getLabel());

        Phone.command("Kembali");
        assertSame(menu, Phone.await(MainMenu.class));
    }
}
