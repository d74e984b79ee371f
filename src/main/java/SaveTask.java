/*
 * Saves every loaded entry on a background thread, dispatching on the source file's kind to the
 * matching ImageMorpher save method. When format is -1, each file is rewritten in place with the
 * resized dimensions and its entry is then replaced. Otherwise a new file of that format is
 * written in the current folder. The first failure stops the loop and shows an error over the
 * options form. Files saved before that point stay written.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class SaveTask extends Thread implements FormatConstants
{
    private final ImageMorpher midlet;
    private final Command command;
    /**
     * -1 means save in place; any other value is used both as the output kind and as an index into
     * extensionGroups.
     */
    private final int format;

    SaveTask(ImageMorpher midlet, Command command, int format)
    {
        this.midlet = midlet;
        this.command = command;
        this.format = format;
    }

    public void run()
    {
        String tempFolder = ImageMorpher.getTempFolderUrl(midlet);

        try
        {
            for (int i = 0; i < midlet.entries.length; i++)
            {
                ImageEntry in = midlet.entries[i];
                // The resized copy is used when one exists for this index; otherwise the
                // dimensions stay those of the original.
                ImageEntry sized = ((midlet.resizedEntries == null) || (midlet.resizedEntries[i] == null))
                        ? in : midlet.resizedEntries[i];
                ImageEntry out;

                if (format == -1)
                {
                    out = new ImageEntry(in.name, in.kind, sized.width, sized.height, in.fileUrl);
                }
                else
                {
                    // The typed name goes to the entry selected in the chooser, or to the only
                    // entry when there is no chooser; the other entries keep their encoded
                    // original names.
                    String name = ((midlet.entryChooser == null) || (midlet.entryChooser.getSelectedIndex() == i))
                            ? midlet.fileNameField.getString() : TextUtil.encodeName(in.name);
                    name += "." + extensionGroups[format][0];
                    out = new ImageEntry(name, format, sized.width, sized.height, midlet.currentFolder + name);
                }

                midlet.waitScreen.setStatus(command.getLabel() + ": " + out.name);

                // The dispatch is on the source kind; the target format travels inside out.
                switch (in.kind)
                {
                    case JPEGType:
                        ImageMorpher.saveJpeg(midlet, in, out, tempFolder, midlet.waitScreen);
                        break;

                    case GIFType:
                        ImageMorpher.saveGif(midlet, in, out, tempFolder, midlet.waitScreen);
                        break;

                    case PNGType:
                        ImageMorpher.savePng(midlet, in, out, tempFolder, midlet.waitScreen);
                        break;

                    default:
                        ImageMorpher.saveOtherFormat(midlet, in, out, tempFolder, midlet.waitScreen);
                }

                if (format == -1)
                {
                    // Only an in-place save changes the file behind entries[i], so only then is
                    // the entry updated to the new dimensions.
                    midlet.entries[i] = sized;
                }
            }
        }
        catch (Exception e)
        {
            midlet.alertScreen.showError(e);
            midlet.display.setCurrent(midlet.alertScreen, midlet.optionsForm);
            return;
        }

        midlet.display.setCurrent(new Alert(null, "Gambar disimpan", null, AlertType.CONFIRMATION),
                midlet.optionsForm);
    }
}
