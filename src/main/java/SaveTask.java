import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class SaveTask extends Thread implements FormatConstants
{
    private final ImageMorpher midlet;
    private final Command command;
    private final int format;

    SaveTask(ImageMorpher midlet, Command command, int format)
    {
        this.midlet = midlet;
        this.command = command;
        this.format = format;
    }

    public void run()
    {
        ImageMorpher m = midlet;
        String tempFolder = ImageMorpher.getSettingsUrl(m);

        try
        {
            for (int i = 0; i < m.entries.length; i++)
            {
                ImageEntry in = m.entries[i];
                ImageEntry sized = ((m.filteredEntries == null) || (m.filteredEntries[i] == null))
                        ? in : m.filteredEntries[i];
                ImageEntry out;

                if (format == -1)
                {
                    out = new ImageEntry(in.name, in.kind, sized.width, sized.height, in.fileUrl);
                }
                else
                {
                    String name = ((m.entryChooser == null) || (m.entryChooser.getSelectedIndex() == i))
                            ? m.fileNameField.getString() : TextUtil.encodeName(in.name);
                    name += "." + extensionGroups[format][0];
                    out = new ImageEntry(name, format, sized.width, sized.height, m.currentFolder + name);
                }

                m.waitScreen.setStatus(command.getLabel() + ": " + out.name);

                switch (in.kind)
                {
                    case JPEGType:
                        ImageMorpher.saveJpeg(m, in, out, tempFolder, m.waitScreen);
                        break;

                    case GIFType:
                        ImageMorpher.saveGif(m, in, out, tempFolder, m.waitScreen);
                        break;

                    case PNGType:
                        ImageMorpher.savePng(m, in, out, tempFolder, m.waitScreen);
                        break;

                    default:
                        ImageMorpher.saveOtherFormat(m, in, out, tempFolder, m.waitScreen);
                }

                if (format == -1)
                {
                    m.entries[i] = sized;
                }
            }
        }
        catch (Exception e)
        {
            m.alertScreen.showError(e);
            m.display.setCurrent(m.alertScreen, m.optionsForm);
            return;
        }

        m.display.setCurrent(new Alert(null, "Gambar disimpan", null, AlertType.CONFIRMATION),
                m.optionsForm);
    }
}
