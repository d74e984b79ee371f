/*
 * Checks that settings stored in the settings form come back after a restart and govern saving.
 * The chosen PNG filter sets the filter byte of the first row. Quality 80 with the alternate
 * tables sets the first JPEG quantization value.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.zip.Inflater;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class SettingsTest
{
    static SettingsForm openSettings() throws Exception
    {
        // One down from the first main menu entry, then fire, opens the settings form.
        Phone.keys(Phone.start(), Phone.DOWN, Phone.FIRE);
        return Phone.await(SettingsForm.class);
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
     */
    static int indexOf(byte[] data, String text)
    {
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(text);
    }

    @Test
    public void storedPreferencesAreShownAfterARestartAndUsedBySaving() throws Exception
    {
        SettingsForm settings = openSettings();
        Phone.type(settings, "Kualitas standar", "80");
        ((ChoiceGroup) Phone.item(settings, "Tables quantization")).setSelectedIndex(1, true);
        ((ChoiceGroup) Phone.item(settings, "Filter")).setSelectedIndex(3, true);
        Phone.command("Simpan");
        Phone.await(MainMenu.class);

        settings = openSettings();
        assertEquals("80", Phone.text(settings, "Kualitas standar"));
        assertEquals(1, ((ChoiceGroup) Phone.item(settings, "Tables quantization")).getSelectedIndex());
        assertEquals(3, ((ChoiceGroup) Phone.item(settings, "Filter")).getSelectedIndex());

        File folder = Phone.folder("settings");
        Phone.image(folder, "p.png", 8, 8);
        Phone.open("settings/p.png");
        Phone.saveAs("settings", "p2", 2);
        byte[] png = Phone.read(new File(folder, "p2.png"));
        Inflater inflater = new Inflater();
        // Inflation starts right after the IDAT tag, at the zlib stream; the first inflated byte
        // is the filter type of row 0.
        inflater.setInput(png, indexOf(png, "IDAT") + 4, png.length - indexOf(png, "IDAT") - 4);
        byte[] rows = new byte[1];
        inflater.inflate(rows);
        // Filter choice 3 in the form gives PNG filter type 2, Up.
        assertEquals("the Up filter", 2, rows[0]);

        Phone.saveAs("settings", "p", 0);
        byte[] jpeg = Phone.read(new File(folder, "p.jpg"));
        // Five bytes past the DQT marker skip the marker, the two length bytes and the precision
        // and table id byte, landing on the first table value.
        int dc = jpeg[indexOf(jpeg, "\u00ff\u00db") + 5] & 255;
        // Quality 80 + 1 = 81 gives a scale of 200 - 2 * 81 = 38 percent, so a table value v
        // becomes (v * 38 + 50) / 100, rounded.
        assertEquals("quality 80 + 1 on the alternate tables", (QuantTables.alternate[0][0] * 38 + 50) / 100, dc);
    }
}
