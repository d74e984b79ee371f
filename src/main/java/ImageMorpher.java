/*
 * Builds a phone image-resizing app: at startup it loads format icons, maps file extensions to
 * format codes, builds the forms and file browsers, shows the main menu and plays a short MIDI
 * chime on a separate thread. Opening images goes through the image picker to a ListTask, which
 * fills entries; the options form edits a width or height, and itemStateChanged keeps
 * resizedEntries parallel to entries. Saving either writes in place after the confirm form or goes
 * through the folder picker and save form, then hands off to a SaveTask. The static save methods
 * read one source format, resize when the requested size differs, and write JPEG, GIF or PNG,
 * tagging GIF and PNG output with the credit line. pendingImage keeps the decoded image's
 * temporary files, which destroyApp deletes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class ImageMorpher extends MIDlet implements FormatConstants,
        FileBrowserListener, CommandListener, ItemStateListener
{
    /**
     * Shared display for every screen; it is obtained while the MIDlet is being constructed, so
     * the constructor can already set the first screen.
     */
    final Display display = Display.getDisplay(this);

    private Command backCommand = new Command("Kembali", Command.BACK, 1);
    private Command exitCommand = new Command("Keluar", Command.EXIT, 1);

    /**
     * The image picker chooses source files and the folder picker chooses the target folder for
     * Save As; onCommand tells them apart by comparing the browser reference.
     */
    private FileBrowserCanvas imagePicker, folderPicker;

    MainMenu mainMenu;

    /**
     * The positions here match the case numbers in commandAction's main-menu switch, and menuIcons
     * must list its icons in the same order.
     */
    private static final String[] menuLabels = {"Buka gambar", "Preferensi", "Tentang"};
    private static final String[] menuIcons = {"/res/morph.png", "/res/wrench.png", "/res/about.png"};
    /**
     * Indexed by the format type constants, so each constant used below must be a valid position
     * in this array.
     */
    private static final String[] formatIconPaths =
    {
        "/res/jpegicon.png", "/res/gificon.png", "/res/pngicon.png",
        "/res/bmpicon.png", "/res/wbmpicon.png"
    };

    private static Image jpegIcon, gifIcon, pngIcon;

    private static Image[] formatIcons;

    /**
     * Parallel arrays filled by addEntries: the same index gives an extension with its leading dot
     * and the format code for that extension.
     */
    static String[] extensionFormats, extensionNames;

    private static FileInfo[] formatItems;

    /**
     * Formats that can be written; a kind's position here is also its position in formatGroup,
     * because formatNames and formatIcons list the same three formats in the same order.
     */
    private static final int[] supportedKinds =
    {
        JPEGType, GIFType, PNGType
    };
    private static final String[] formatNames =
    {
        formatLabels[JPEGType], formatLabels[GIFType], formatLabels[PNGType]
    };

    WaitScreen waitScreen = new WaitScreen("Tunggu", display);
    AlertScreen alertScreen = new AlertScreen();
    private SettingsForm settingsForm;

    private final String appName = getAppProperty("MIDlet-Name");
    private final String appVersion = getAppProperty("MIDlet-Version");
    /**
     * Embedded as a comment in every GIF and as a Software text tag in every PNG the save methods
     * write; JPEG output does not carry it.
     */
    private final String credits = "Dibuat dengan "+appName+" "+appVersion+" by ExampleWorks";

    private Form aboutForm = new Form("Tentang");
    private StringItem aboutItem = new StringItem("ImageMorpher " + appVersion + "\n",
            "ImageMorpher - Program untuk mengubah ukuran gambar. sampai sekarang mendukung JPEG,GIF, "
            + "dan PNG untuk menulis dan membaca dan BMP,SVG,WBMP read-only. "
            + "Program ini dirancang untuk bekerja dengan JP-6 dan di atas. "
            + "bekerja dengan model telepon sebelumnya dan produsen lain dg akses ke sistem file adalah mungkin, tetapi tidak dijamin. "
            + "Program Avtor - John Doe (user0001) diterjemahkan oleh Jane Roe");

    private TextField aboutText = new TextField(null,
            "Z000000000000\nR000000000000",
            32,
            TextField.ANY);

    /**
     * Loaded source images; hasMultipleEntries and selectedEntryIndex read its length, so it must
     * be set before the options form is used.
     */
    ImageEntry[] entries;

    /**
     * Same length and order as entries when present; null means no size has been changed, and
     * showEntry then falls back to the original entry.
     */
    ImageEntry[] resizedEntries;

    Form optionsForm = new Form("Roed. group");
    EntryChooser entryChooser;
    private StringItem typeItem = new StringItem("Tipe: ", null);
    private StringItem frameCountItem = new StringItem("Personnel: ", null);
    private TextField widthField = new TextField("Lebar: ", null, 4, TextField.NUMERIC);
    private TextField heightField = new TextField("Tinggi: ", null, 4,
            TextField.NUMERIC);
    private ChoiceGroup keepRatioGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
            new String[]
            {
                "Menyimpan proporsi"
            }, null);
    private Command saveCommand = new Command("Simpan", Command.SCREEN, 1);
    private Command saveAsCommand = new Command("Simpan sebagai", Command.SCREEN, 2);
    private Command resetCommand = new Command("Reset", Command.SCREEN, 3);

    private Command okCommand = new Command("\u041e\u041a", Command.OK, 1);

    private Command cancelCommand = new Command("Batal", Command.CANCEL, 2);

    private Form confirmForm = new Form("Konfirmasi");

    private StringItem confirmText = new StringItem(null, "Apakah anda benar-benar ingin menyimpan perubahan Anda?");

    private Form saveForm = new Form("Menyimpan");
    TextField fileNameField = new TextField("Nama file", null, 32,
            TextField.NON_PREDICTIVE);
    private ChoiceGroup formatGroup;
    private TextField qualityField = new TextField("Kualitas (0-99): ", null, 2,
            TextField.NUMERIC);

    /**
     * When true, a size change adds the in-place Save command to the options form; otherwise only
     * Save As is offered.
     */
    boolean canSaveInPlace;

    /**
     * Target folder chosen in the folder picker for Save As.
     */
    String currentFolder;

    /**
     * Image decoded or converted by the last save; its tempFiles list is what deleteTempFiles
     * removes at shutdown.
     */
    private PendingImage pendingImage;

    /**
     * Screen to return to when a picker closes or a confirmation is cancelled; it is cleared once
     * used so a stale screen is not reused.
     */
    private Displayable returnDisplayable;

    public ImageMorpher()
    {
        // Any exception during setup, such as a missing icon resource, is printed and ends the
        // MIDlet through notifyDestroyed.
        try
        {
            jpegIcon = Image.createImage(formatIconPaths[JPEGType]);
            gifIcon = Image.createImage(formatIconPaths[GIFType]);
            pngIcon = Image.createImage(formatIconPaths[PNGType]);

            // Groups are added in the order JPEG, GIF, PNG, BMP, WBMP; a group with two extensions
            // adds two names and two copies of its format code, which keeps both lists the same
            // length.
            Vector names = new Vector();
            Vector formats = new Vector();
            addEntries(names, formats, extensionGroups[JPEGType],
                    formatCodes[JPEGType]);
            addEntries(names, formats, extensionGroups[GIFType],
                    formatCodes[GIFType]);
            addEntries(names, formats, extensionGroups[PNGType],
                    formatCodes[PNGType]);
            addEntries(names, formats, extensionGroups[BMPType],
                    formatCodes[BMPType]);
            addEntries(names, formats, extensionGroups[WBMPType],
                    formatCodes[WBMPType]);

            // Copying into fixed arrays lets other code index the two lists directly without going
            // through Vector.
            extensionNames = new String[names.size()];
            extensionFormats = new String[formats.size()];
            names.copyInto(extensionNames);
            formats.copyInto(extensionFormats);

            // Descriptions used by the image picker to recognise and show files, covering
            // read-only formats too; the BMP and WBMP icons are loaded only here.
            formatItems = new FileInfo[]
            {
                new FileInfo(formatLabels[JPEGType],
                extensionGroups[JPEGType], jpegIcon),
                new FileInfo(formatLabels[GIFType], extensionGroups[GIFType],
                gifIcon),
                new FileInfo(formatLabels[PNGType], extensionGroups[PNGType],
                pngIcon),
                new FileInfo(formatLabels[BMPType], extensionGroups[BMPType],
                Image.createImage(formatIconPaths[BMPType])),
                new FileInfo(formatLabels[WBMPType], extensionGroups[WBMPType],
                Image.createImage(formatIconPaths[WBMPType]))
            };
            
            formatIcons = new Image[]
            {
                jpegIcon, gifIcon, pngIcon
            };

            // Content handler support is set up only when the platform reports a CHAPI version, so
            // devices without that API never load ChapiSupport.
            if (System.getProperty("microedition.chapi.version") != null)
            {
                new ChapiSupport(this);
            }

            Theme.load(getClass().getResourceAsStream("/res/uiconfig.xml"));

            imagePicker = new FileBrowserCanvas("Pilih gambar", FileStructure.getInstance(), this,
                    null, false, true, false);
            imagePicker.setFileInfos(formatItems);

            folderPicker = new FileBrowserCanvas("Pilih folder",
                    FileStructure.getInstance(),
                    this,
                    FileBrowserCanvas.menuCommands,
                    true,
                    false,
                    false);

            // The options form starts with type, frame count, width, height and keep-ratio;
            // showEntry later inserts the entry chooser at position 0 when more than one image is
            // loaded.
            optionsForm.append(typeItem);
            optionsForm.append(frameCountItem);
            optionsForm.append(widthField);
            optionsForm.append(heightField);
            optionsForm.append(keepRatioGroup);
            // Aspect ratio is kept by default.
            keepRatioGroup.setSelectedIndex(0, true);

            optionsForm.addCommand(saveAsCommand);
            optionsForm.addCommand(backCommand);
            optionsForm.addCommand(resetCommand);
            optionsForm.setCommandListener(this);
            optionsForm.setItemStateListener(this);

            // The confirm form holds only this text, so centring it places the question in the
            // middle of the screen.
            confirmText.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);

            confirmForm.append(confirmText);
            confirmForm.addCommand(okCommand);
            confirmForm.addCommand(cancelCommand);
            confirmForm.setCommandListener(this);

            // Offers only the writable formats, so a selected index always points into
            // supportedKinds.
            formatGroup = new ChoiceGroup("Format", ChoiceGroup.POPUP,
                    formatNames, formatIcons);
            saveForm.append(fileNameField);
            saveForm.append(formatGroup);
            saveForm.addCommand(okCommand);
            saveForm.addCommand(cancelCommand);
            saveForm.setCommandListener(this);
            saveForm.setItemStateListener(this);

            // Runs the format handler once so the save form starts with the right extra fields,
            // such as the quality field when JPEG is selected.
            itemStateChanged(formatGroup);

            settingsForm = new SettingsForm(display);
            settingsForm.addCommand(backCommand);
            settingsForm.addCommand(SettingsForm.saveCommand);
            settingsForm.setCommandListener(this);
            // The quality field starts from the stored JPEG quality setting; the save methods read
            // the field again when writing.
            qualityField.setString(String.valueOf(settingsForm.getJpegQuality()));

            aboutForm.append(aboutItem);
            aboutForm.append(aboutText);
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);

            // Alerts stay up until dismissed, so error messages can't time out unseen.
            alertScreen.setTimeout(Alert.FOREVER);

            mainMenu = new MainMenu(display, menuLabels, menuIcons,
                    "/res/highlight.png", null);
            mainMenu.addCommand(exitCommand);
            mainMenu.setCommandListener(this);

            display.setCurrent(mainMenu);

            // The chime runs on its own thread so the constructor and the first screen are not
            // held up by its sleeps, and a failure in the media API is printed without affecting
            // the app.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        playStartupChime(ImageMorpher.this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    /**
     * Appends one dotted name and one format code per extension; an empty extension array adds
     * nothing.
     */
    private static void addEntries(Vector names, Vector formats,
            String[] exts, String format)
    {
        for (int i = 0; i < exts.length; i++)
        {
            names.addElement("." + exts[i]);
            formats.addElement(format);
        }
    }

    public void startApp()
    {
        // the host may not show a screen set before the start: show it again
        display.setCurrent(display.getCurrent());
    }

    public void pauseApp()
    {
    }

    /**
     * Deletes the temporary files of the last pending image; it also runs from the Exit command
     * before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional)
    {
        deleteTempFiles();
    }

    /**
     * Routes commands by comparing the source screen and command references; each screen's branch
     * returns it to a known screen, using returnDisplayable where the way back depends on where
     * the user came from.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == exitCommand)
        {
            destroyApp(true);
            notifyDestroyed();
            return;
        }

        // mainMenu.selectedIndex picks the action; index 0 records the menu as the return screen
        // so closing the picker comes back here.
        if ((d == mainMenu) && (c == List.SELECT_COMMAND))
        {
            switch (mainMenu.selectedIndex)
            {
                case 0: // Buka gambar
                    returnDisplayable = d;
                    display.setCurrent(imagePicker);
                    break;

                case 1: // Preferensi
                    // Fields are reloaded from the stored settings first, so edits made earlier
                    // and abandoned with Back do not reappear.
                    settingsForm.refreshFields();
                    display.setCurrent(settingsForm);
                    break;

                case 2: // Tentang
                    display.setCurrent(aboutForm);
                    break;
            }

            return;
        }

        if (d == optionsForm)
        {
            // Reset drops every size change and redraws the selected entry from the originals; the
            // checks below then find no other command match.
            if (c == resetCommand)
            {
                resizedEntries = null;
                showEntry(selectedEntryIndex());
            }

            if (c == backCommand)
            {
                display.setCurrent(mainMenu);
                returnDisplayable = null;
            }
            else if (c == saveCommand)
            {
                // Remember the options form so Cancel on the confirm form can come back to it.
                returnDisplayable = display.getCurrent();
                display.setCurrent(confirmForm);
            }
            else if (c == saveAsCommand)
            {
                returnDisplayable = display.getCurrent();
                // The folder picker opens in the folder the source image was chosen from.
                folderPicker.setPath(imagePicker.getRelativePath());
                display.setCurrent(folderPicker);
            }
        }
        else if (d == confirmForm)
        {
            // Any command other than Cancel counts as confirming and starts an in-place save.
            if (c == cancelCommand)
            {
                display.setCurrent(returnDisplayable);
                returnDisplayable = null;
            }
            else
            {
                startSave(saveCommand);
            }
        }
        else if (d == saveForm)
        {
            // Cancel returns to the options form; any other command starts Save As with the format
            // chosen in the form.
            if (c == cancelCommand)
            {
                display.setCurrent(optionsForm);
            }
            else
            {
                startSave(saveAsCommand);
            }
        }
        else if (d instanceof FolderNameForm)
        {
            // Only OK creates the folder; both OK and Cancel return to the folder picker.
            if (c == FolderNameForm.okCommand)
            {
                ((FolderNameForm) d).createFolder(folderPicker);
            }

            display.setCurrent(folderPicker);
        }
        else if (d == settingsForm)
        {
            boolean errorOccurred = false;

            if (c == SettingsForm.saveCommand)
            {
                try
                {
                    settingsForm.saveSettings();
                }
                catch (RecordStoreException rsx)
                {
                    alertScreen.showError(rsx);
                    errorOccurred = true;
                }
            }

            // A failed settings save shows the error alert first, and the display moves on to the
            // main menu once the alert is dismissed.
            if (errorOccurred)
            {
                display.setCurrent(alertScreen, mainMenu);
            }
            else
            {
                display.setCurrent(mainMenu);
            }
        }
        else if ((d == aboutForm) && (c == backCommand))
        {
            display.setCurrent(mainMenu);
        }
    }

    /**
     * Callback from the file browsers; a null browser is handled the same way as the image picker.
     */
    public final void onCommand(Displayable browser, Command c,
            String[] selectedPaths)
    {
        if ((browser == imagePicker) || (browser == null))
        {
            if (c == List.SELECT_COMMAND)
            {
                // A select with no paths means the picker was closed, so control goes back to the
                // saved return screen.
                if (selectedPaths == null)
                {
                    onClose();
                }
                else
                {
                    // Loading the chosen files runs on a ListTask thread so the UI stays
                    // responsive while images are read.
                    new ListTask(this, selectedPaths, browser).start();
                }
            }
        }
        else if (browser == folderPicker)
        {
            if (c == FileBrowserCanvas.newFolderCommand)
            {
                // The new-folder form reports back through commandAction, which creates the folder
                // and returns to the folder picker.
                display.setCurrent(new FolderNameForm("Folder Baru", this));
            }
            else
            {
                currentFolder = folderPicker.getSelectedPath();

                ImageEntry entry = entries[selectedEntryIndex()];

                // The save form is pre-filled with the current entry's name passed through
                // TextUtil.encodeName.
                fileNameField.setString(TextUtil.encodeName(entry.name));

                // A source kind that cannot be written, such as BMP, gets index -1 and the format
                // popup falls back to its first entry.
                int index = ArrayUtil.indexOf(entry.kind, supportedKinds);

                formatGroup.setSelectedIndex((index == -1) ? 0 : index, true);
                // Called by hand because setSelectedIndex does not notify the item state listener,
                // and the quality field must match the new selection.
                itemStateChanged(formatGroup);

                display.setCurrent(saveForm);
            }
        }
    }

    /**
     * Does nothing until a save has produced a pending image; each file is deleted on its own, so
     * one failed deletion is printed and the rest are still tried.
     */
    private void deleteTempFiles()
    {
        if (pendingImage == null)
        {
            return;
        }
        String[] tempFiles = pendingImage.tempFiles;

        for (int i = 0; i < tempFiles.length; i++)
        {
            try
            {
                FileUtil.deleteFile(tempFiles[i]);
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
            }
        }
    }

    /**
     * An in-place save passes format -1, while Save As passes the popup index, which lines up with
     * supportedKinds; the SaveTask thread does the actual work.
     */
    private void startSave(Command c)
    {
        int format = -1;
        if (c == saveAsCommand)
        {
            format = formatGroup.getSelectedIndex();
        }

        new SaveTask(this, c, format).start();
        returnDisplayable = null;
    }

    /**
     * Resizes a single frame's ARGB pixel array from the current size to the new one through
     * ImageUtil.resize.
     */
    private static int[] resizePixels(int[] pixels,
            ImageSize size, ImageSize newSize)
    {
        return ImageUtil.resize(pixels,
                size.width, size.height, 1,
                newSize.width, newSize.height, true);
    }

    /**
     * Setting index 1 selects the alternate quantization tables; any other value, including
     * unexpected ones, uses the standard tables.
     */
    private int[][] currentQuantTables()
    {
        switch (settingsForm.getTableIndex())
        {
            case 1:
                return QuantTables.alternate;

            default:
                return QuantTables.standard;
        }
    }

    /**
     * Setting 0 never keeps alpha and setting 1 always does; any other value keeps it only when
     * the given image has alpha, so a null image gives false.
     */
    private boolean isAlphaKept(PngImage image)
    {
        switch (settingsForm.getPngType())
        {
            case 0:
                return false;

            case 1:
                return true;

            default:
                return (image != null) && image.hasAlpha();
        }
    }

    /**
     * Looks for an existing Software text chunk that mentions the app name, drops it when it names
     * a different version, then adds the current credit line.
     */
    private void addSoftwareTag(PngImage image)
    {
        ChunkList chunks = image.getChunks();
        String name = "Software";

        Vector v = new Vector();

        // Walks the keyword list from the end, so later Software chunks are examined first by the
        // search below.
        for (int i = chunks.keywords.size() - 1; i >= 0; i--)
        {
            if (name.equals(chunks.keywords.elementAt(i)))
            {
                v.addElement(chunks.chunks.elementAt(i));
            }
        }

        TextChunk[] softwareChunks = new TextChunk[v.size()];
        v.copyInto(softwareChunks);

        TextChunk existing = null;

        // Only the first chunk containing the app name is considered; other Software chunks from
        // other programs are left alone.
        for (int i = 0; i < softwareChunks.length; i++)
        {
            TextChunk chunk = softwareChunks[i];
            if (chunk.text.indexOf(appName) != -1)
            {
                existing = chunk;
                break;
            }
        }

        // A matching chunk that already carries the current version is not removed.
        if (existing != null)
        {
            // if the tag we've inserted, but our version number has changed...
            if (existing.text.indexOf(appVersion) == -1)
            {
                // ...remove the old tag
                chunks.remove(existing);
            }
        }

        // always insert the credit
        chunks.add(new SoftwareChunk(name, credits));
    }

    /**
     * Plays all pitches together as a chord: note-on at full velocity 127 for each pitch, a sleep
     * of duration milliseconds, then a matching release for each pitch.
     */
    private static void playNotes(MIDIControl control,
            byte[] pitches, int duration)
    {
        for (int i = 0; i < pitches.length; i++)
        {
            control.shortMidiEvent(MIDIControl.NOTE_ON, pitches[i], 127);
        }

        try
        {
            Thread.sleep(duration);
        }
        catch (InterruptedException iex)
        {
            // An interrupted sleep only shortens the chord; the releases below still run, so no
            // note is left sounding.
            iex.printStackTrace();
        }

        for (int i = 0; i < pitches.length; i++)
        {
            // 0x80 is the MIDI note-off status, sent with velocity 0 for each pitch turned on
            // above.
            control.shortMidiEvent(0x80, pitches[i], 0);
        }
    }

    /**
     * Shows one entry's size, type and frame count in the options form, using the resized copy
     * when one exists.
     */
    void showEntry(int index)
    {
        ImageEntry visible;

        // The first call with several images inserts the entry chooser and shows the original
        // entry rather than any resized copy.
        if (hasMultipleEntries() && (optionsForm.get(0) != entryChooser))
        {
            optionsForm.insert(0, entryChooser);

            visible = entries[index];
        }
        else
        {
            visible = (resizedEntries == null) ? entries[index]
                    : resizedEntries[index];
        }

        // With a single image the form title is its name; with several, the chooser identifies the
        // image instead.
        if (!hasMultipleEntries())
        {
            optionsForm.setTitle(visible.name);
        }

        widthField.setString(Integer.toString(visible.width));
        heightField.setString(Integer.toString(visible.height));
        typeItem.setText(formatLabels[visible.kind] + "\n");
        // Animated entries show their frame count; any other entry shows 1.
        frameCountItem.setText(String.valueOf((visible instanceof AnimatedEntry)
                ? ((AnimatedEntry) visible).frameCount : 1));
    }

    /**
     * Returns to the screen recorded before the picker opened and clears the record.
     */
    public final void onClose()
    {
        display.setCurrent(returnDisplayable);
        returnDisplayable = null;
    }

    /**
     * Handles edits on the options and save forms: picking an entry, changing width or height,
     * choosing a save format, or toggling keep-ratio.
     */
    public void itemStateChanged(Item item)
    {
        if (item == entryChooser)
        {
            showEntry(entryChooser.getSelectedIndex());
        }
        else if ((item == widthField) || (item == heightField))
        {
            final int selectedIndex = selectedEntryIndex();
            // An empty field counts as 0, and a 0 in the edited field ends the handler, so
            // clearing a field changes nothing.
            int width = widthField.getString().equals("") ? 0
                    : Integer.parseInt(widthField.getString());
            int height = heightField.getString().equals("") ? 0
                    : Integer.parseInt(heightField.getString());
            // Only the field that was edited drives the resize; the other one is read just for the
            // comparison with the original size below.
            int newSize = (item == widthField) ? width : height;

            if (newSize == 0)
            {
                return;
            }

            final boolean keepRatio = keepRatioGroup.isSelected(0);

            // With keep-ratio on, resizing always starts from the originals; with it off, it
            // starts from the earlier resized copy so the dimension not being edited keeps its
            // change.
            ImageEntry[] source = entries;
            if (!keepRatio && (resizedEntries != null))
            {
                source = resizedEntries;
            }

            boolean multiple = hasMultipleEntries();
            if (!multiple || (width != -1 && height != -1))
            {
                // the size was set back to the original one: drop the changes
                if (((item == widthField) && (width == entries[selectedIndex].width))
                        || ((item == heightField) && (height == entries[selectedIndex].height)))
                {
                    optionsForm.removeCommand(saveCommand);

                    resizedEntries = null;

                    showEntry(selectedIndex);
                    return;
                }
            }

            // Each change that gets this far offers in-place saving, provided the source allows
            // it.
            if (canSaveInPlace)
            {
                optionsForm.addCommand(saveCommand);
            }

            // With several images, the new width or height is applied to every entry at once,
            // rebuilding the whole array.
            if (multiple)
            {
                resizedEntries = null;
                resizedEntries = new ImageEntry[entries.length];

                for (int i = 0; i < resizedEntries.length; i++)
                {
                    resizedEntries[i] = (item == widthField)
                            ? source[i].withWidth(newSize, keepRatio)
                            : source[i].withHeight(newSize, keepRatio);
                }
            }
            else
            {
                // With one image, the array is created on the first change and only the selected
                // slot is replaced.
                if (resizedEntries == null)
                {
                    resizedEntries = new ImageEntry[entries.length];
                }

                resizedEntries[selectedIndex] = (item == widthField)
                        ? source[selectedIndex].withWidth(newSize, keepRatio)
                        : source[selectedIndex].withHeight(newSize, keepRatio);
            }

            showEntry(selectedIndex);
        }
        else if (item == formatGroup)
        {
            // Deletes every item after the format popup, so format-specific fields from the last
            // choice don't pile up.
            while (saveForm.get(saveForm.size() - 1) != formatGroup)
            {
                saveForm.delete(saveForm.size() - 1);
            }

            int format = formatGroup.getSelectedIndex();

            switch (format)
            {
                case JPEGType:
                    saveForm.append(qualityField);
                    break;
            }
        }
        else if (item == keepRatioGroup)
        {
            // Changing keep-ratio drops all resized sizes, since they were computed under the old
            // setting.
            resizedEntries = null;

            showEntry(selectedEntryIndex());
        }
    }

    /**
     * With one image the index is always 0 and the entry chooser is not consulted.
     */
    private int selectedEntryIndex()
    {
        return hasMultipleEntries() ? entryChooser.getSelectedIndex() : 0;
    }

    private boolean hasMultipleEntries()
    {
        return (entries.length > 1);
    }

    static String getTempFolderUrl(ImageMorpher midlet)
    {
        return "file:///" + midlet.settingsForm.getFolderPath();
    }

    /**
     * True only when every loaded entry's kind is a writable format; an empty entries array also
     * gives true.
     */
    static boolean allEntriesHaveFormat(ImageMorpher midlet)
    {
        for (int i = 0; i < midlet.entries.length; i++)
        {
            if (ArrayUtil.indexOf(midlet.entries[i].kind,
                    supportedKinds) == -1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Converts a JPEG source: the image is decoded through ImageReader into the temporary folder,
     * resized only when the requested size differs, and written in the target format.
     */
    static void saveJpeg(ImageMorpher midlet,
            ImageEntry in, ImageEntry out, String tempFolder, WaitScreen screen)
            throws Exception
    {
        // Each save method accepts only its own source kind and rejects any other before opening a
        // file.
        if (in.kind != JPEGType)
        {
            throw new IllegalArgumentException("Sumber gambar tidak JPEG");
        }

        final int newFormat = out.kind;

        screen.setStatus("Merangkak");
        FileConnection inputFile = (FileConnection) Connector.open(in.fileUrl);
        InputStream inputStream = inputFile.openInputStream();
        ImageReader.read(inputStream, in.fileUrl, tempFolder);
        // Keeping the loaded image in pendingImage lets deleteTempFiles find its temporary files
        // later.
        midlet.pendingImage = ImageReader.takeLoaded();
        inputStream.close();
        inputFile.close();
        ImageSize size = in.getSize();
        ImageSize newSize = out.getSize();
        final int width = newSize.width;
        final int height = newSize.height;

        if (!size.equals(newSize))
        {
            screen.setStatus("Menangani");
            midlet.pendingImage = ImageUtil
                    .higherQualityResize(1, newSize.width,
                    newSize.height, midlet.pendingImage, tempFolder, false);
        }

        screen.setStatus("Menyimpan");

        int[] pixels = null;
        // JPEG-to-JPEG stays in the pending-image form; any other target needs a plain pixel
        // array, made after the transparency conversion.
        if (newFormat != JPEGType)
        {
            midlet.pendingImage = PendingImageConverter.withTransparency(midlet.pendingImage,
                    false);
            pixels = PendingImageConverter.toPixels(midlet.pendingImage);
        }

        // The output is closed in the finally block, so the file handle is released even when
        // encoding throws.
        OutputStream output = FileUtil.openOutput(out.fileUrl);

        try
        {
            switch (newFormat)
            {
                case JPEGType:
                    // The 0-99 quality field is shifted up by one, so 75 in the field is passed as
                    // 76; an empty field makes parseInt throw, which ends this save.
                    JpegWriter.write(midlet.pendingImage,
                            midlet.currentQuantTables(),
                            Integer.parseInt(midlet.qualityField.getString()) + 1,
                            output);
                    break;

                case GIFType:
                    GifImage outGif = new GifImage(new GifFrame(pixels, width,
                            height, false));
                    outGif.addComment(midlet.credits);
                    outGif.write(output);
                    break;

                case PNGType:
                    PngImage png = new PngImage(pixels, width, height, 2,
                            midlet.isAlphaKept(null));
                    midlet.addSoftwareTag(png);
                    PngWriter.write(png, new DataOutputStream(output));
                    break;
            }
        }
        finally
        {
            output.close();
        }
    }

    static void saveGif(ImageMorpher midlet,
            ImageEntry in, ImageEntry out, String tempFolder, WaitScreen screen)
            throws Exception
    {
        // GIF sources keep all their frames when the target is also GIF; for other targets only
        // the first frame's pixels are used.
        if (in.kind != GIFType)
        {
            throw new IllegalArgumentException("Sumber gambar tidak GIF");
        }

        final int newFormat = out.kind;

        screen.setStatus("Merangkak");
        FileConnection inputFile = (FileConnection) Connector.open(in.fileUrl);
        InputStream inputStream = inputFile.openInputStream();
        GifImage inGif = GifImage.read(inputStream);
        int[] pixels = null;
        if (newFormat != GIFType)
        {
            pixels = inGif.getFrame(0).getPixels();
        }

        inputStream.close();
        inputFile.close();

        ImageSize size = in.getSize();
        ImageSize newSize = out.getSize();
        final int newWidth = newSize.width;
        final int newHeight = newSize.height;
        final boolean resize = !size.equals(newSize);

        // The single-frame pixels are resized only for a non-GIF target; GIF output is resized
        // frame by frame below.
        if (resize && (pixels != null))
        {
            screen.setStatus("Menangani");
            pixels = resizePixels(pixels, size, newSize);
        }

        OutputStream output = FileUtil.openOutput(out.fileUrl);

        try
        {
            switch (newFormat)
            {
                case JPEGType:
                    screen.setStatus("Menyimpan");
                    midlet.pendingImage = PendingImageConverter.fromPixels(pixels,
                            newWidth, newHeight,
                            true,
                            tempFolder,
                            2,
                            0x808080);
                    JpegWriter.write(midlet.pendingImage, midlet.currentQuantTables(),
                            Integer.parseInt(midlet.qualityField.getString()) + 1, output);
                    break;

                case GIFType:
                    GifImage gif;
                    // Without a size change, the loaded GIF is written back as it is, apart from
                    // the credit comment.
                    if (resize)
                    {
                        screen.setStatus("Menangani");

                        final int frameCount = inGif.getFrameCount();
                        // The new GIF uses the output size and the source's background colour, and
                        // each frame is rescaled into it.
                        gif = new GifImage(out.width, out.height,
                                inGif.getBackgroundColor());

                        for (int i = 0; i < frameCount; i++)
                        {
                            GifFrame frame = inGif.getFrame(i);
                            FrameBounds bounds = new FrameBounds(frame);

                            // scale the frame's position and size by the image's scale
                            double xScale = (double) size.width / newSize.width;
                            // Each frame's offset and size are divided by the scale and rounded to
                            // the nearest pixel: going from 200x100 to 100x50 gives scale 2.0, so
                            // a frame at x 10, y 20 of 50x30 becomes x 5, y 10 of 25x15.
                            double yScale = (double) size.height / newSize.height;
                            FrameBounds newBounds = new FrameBounds(bounds);
                            newBounds.width = (int) (bounds.width / xScale + 0.5);
                            newBounds.height = (int) (bounds.height / yScale + 0.5);
                            newBounds.x = (int) (bounds.x / xScale + 0.5);
                            newBounds.y = (int) (bounds.y / yScale + 0.5);

                            // Frame pixels are resized from the frame's own size to the rounded
                            // bounds, not by the image scale directly, so frame size and pixel
                            // count stay in step.
                            int[] newPixels = ImageUtil
                                    .resize(frame.getPixels(),
                                    frame.width,
                                    frame.height,
                                    1,
                                    newBounds.width,
                                    newBounds.height,
                                    true);
                            gif.addFrame(new GifFrame(newPixels, newBounds));
                        }
                    }
                    else
                    {
                        gif = inGif;
                    }

                    screen.setStatus("Menyimpan");
                    gif.addComment(midlet.credits);
                    gif.write(output);
                    break;

                case PNGType:
                    screen.setStatus("Menyimpan");
                    PngImage png = new PngImage(pixels,
                            newWidth,
                            newHeight, 3, 0, midlet.isAlphaKept(null), null);
                    midlet.addSoftwareTag(png);
                    PngWriter.write(png, new DataOutputStream(output));
                    break;
            }
        }
        finally
        {
            output.close();
        }
    }

    /**
     * Converts a PNG source: pixels come from PngReader, are resized when the size changes, and
     * are written in the target format.
     */
    static void savePng(ImageMorpher midlet,
            ImageEntry inputEntry, ImageEntry outputEntry, String tempFolder, WaitScreen screen)
            throws Exception
    {
        if (inputEntry.kind != PNGType)
        {
            throw new IllegalArgumentException("Sumber gambar tidak PNG");
        }

        final int newFormat = outputEntry.kind;

        screen.setStatus("Merangkak");

        FileConnection inputFile = (FileConnection) Connector.open(inputEntry.fileUrl);
        DataInputStream inputData = inputFile.openDataInputStream();
        PngImage inPng = PngReader.read(inputData, inputFile.getURL());
        int[] pixels = inPng.getPixels();
        inputData.close();
        inputFile.close();
        ImageSize size = inputEntry.getSize();
        ImageSize newSize = outputEntry.getSize();

        if (!size.equals(newSize))
        {
            screen.setStatus("Menangani");
            pixels = resizePixels(pixels, size, newSize);
        }

        final int width = newSize.width;
        final int height = newSize.height;

        screen.setStatus("Menyimpan");

        OutputStream output = FileUtil.openOutput(outputEntry.fileUrl);

        try
        {
            switch (newFormat)
            {
                case JPEGType:
                    midlet.pendingImage = PendingImageConverter.fromPixels(pixels,
                            width, height,
                            true,
                            tempFolder,
                            2,
                            0x808080);
                    JpegWriter.write(midlet.pendingImage, midlet.currentQuantTables(),
                            Integer.parseInt(midlet.qualityField.getString()) + 1, output);
                    break;

                case GIFType:
                    GifImage outGif = new GifImage(new GifFrame(pixels, width,
                            height, true));
                    outGif.addComment(midlet.credits);
                    outGif.write(output);
                    break;

                case PNGType:
                    // filter settings outside 0..4 fall back to 4
                    int filter = midlet.settingsForm.getPngFilter();
                    if (filter < 0 || filter > 4)
                    {
                        filter = 4;
                    }

                    // PNG-to-PNG keeps the source colour type and then copies data over from the
                    // source image, before the Software tag is updated.
                    PngImage png = new PngImage(pixels, width, height,
                            inPng.getColorType(),
                            filter,
                            midlet.isAlphaKept(inPng),
                            null);
                    png.copyFrom(inPng);
                    midlet.addSoftwareTag(png);
                    PngWriter.write(png, new DataOutputStream(output));
                    break;
            }
        }
        finally
        {
            output.close();
        }
    }
    
    /**
     * Handles any source the platform can decode, such as BMP or WBMP, by decoding it with
     * Image.createImage and reading its ARGB pixels.
     */
    static void saveOtherFormat(ImageMorpher midlet,
            ImageEntry inputEntry, ImageEntry outputEntry, String tempFolder, WaitScreen screen)
            throws Exception
    {
        final int newFormat = outputEntry.kind;

        screen.setStatus("Merangkak");

        FileConnection inputFile = (FileConnection) Connector.open(inputEntry.fileUrl);
        InputStream inputData = inputFile.openInputStream();
        Image input = Image.createImage(inputData);
        final int width = input.getWidth();
        final int height = input.getHeight();
        // One int per pixel, row by row: the scan length passed to getRGB is the width, so row y
        // starts at index y times width.
        int[] pixels = new int[width*height];

        input.getRGB(pixels, 0, width, 0, 0 , width, height);
        inputData.close();
        inputFile.close();

        // Resizing compares the entry's recorded sizes, not the decoded image's dimensions.
        ImageSize size = inputEntry.getSize();
        ImageSize newSize = outputEntry.getSize();

        if (!size.equals(newSize))
        {
            screen.setStatus("Menangani");
            pixels = resizePixels(pixels, size, newSize);
        }

        final int newWidth = newSize.width;
        final int newHeight = newSize.height;

        screen.setStatus("Menyimpan");

        OutputStream output = FileUtil.openOutput(outputEntry.fileUrl);

        try
        {
            switch (newFormat)
            {
                case JPEGType:
                    midlet.pendingImage = PendingImageConverter.fromPixels(pixels,
                            newWidth, newHeight,
                            true,
                            tempFolder,
                            2,
                            0x808080);
                    JpegWriter.write(midlet.pendingImage, midlet.currentQuantTables(),
                            Integer.parseInt(midlet.qualityField.getString()) + 1, output);
                    break;

                case GIFType:
                    GifImage outGif = new GifImage(new GifFrame(pixels, newWidth,
                            newHeight, true));
                    outGif.addComment(midlet.credits);
                    outGif.write(output);
                    break;

                case PNGType:
                    PngImage png = new PngImage(pixels, newWidth, newHeight,
                            6,
                            midlet.isAlphaKept(null));
                    midlet.addSoftwareTag(png);
                    PngWriter.write(png, new DataOutputStream(output));
                    break;
            }
        }
        finally
        {
            output.close();
        }
    }

    /**
     * Opens the device MIDI player, sends a program change on channel 0, then plays three two-note
     * chords of 100, 100 and 200 milliseconds.
     */
    static void playStartupChime(ImageMorpher midlet)
            throws IOException, MediaException
    {
        Player player = Manager.createPlayer("device://midi");
        player.start();

        MIDIControl control = (MIDIControl) player.getControl(
                "javax.microedition.media.control.MIDIControl");

        // 0xc0 is the MIDI program change status on channel 0; it sets the instrument used for the
        // chords below.
        control.shortMidiEvent(0xc0, 30, 0);

        byte[][] pitchSets =
        {
            {
                38, 43
            }, //D
            {
                39, 44
            }, //D sharp
            {
                40, 45
            } //E
        };

        playNotes(control, pitchSets[0], 100);
        playNotes(control, pitchSets[1], 100);
        playNotes(control, pitchSets[2], 200);
    }
}
