/*
 * Popup choice group that lists the given names as text items without images.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class EntryChooser extends ChoiceGroup
{
    EntryChooser(String[] names)
    {
        super("Gambar", Choice.POPUP, names, null);
    }
}
