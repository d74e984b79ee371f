import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts ImageMorpher headless in MicroEmulator on a file system of its own and uses it as a person would. */
class Phone
{
    /**
     * Key codes the emulator reports for down, fire and the left soft key.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    static final File home = new File("target/phone").getAbsoluteFile();
    static final File c = new File(home, ".microemulator/filesystem/c:");

    static ImageMorpher midlet;

    /**
     * Runs before any emulator start. It creates the c: and e: roots and the c:/other folder,
     * deletes the stored settings so each run starts from defaults, and points user.home at
     * target/phone.
     */
    static
    {
        c.mkdirs();
        new File(c, "other").mkdirs();
        new File(home, ".microemulator/filesystem/e:").mkdirs();
        new File(home, ".microemulator/suite-null/Morpher settings store.rs").delete();
        System.setProperty("user.home", home.getPath());
    }

    static MainMenu start() throws Exception
    {
        // The system class loader makes the MIDlet's classes the ones the tests see, which the
        // cast below needs.
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "ImageMorpher", "--propertiesjad", "ImageMorpher.jad"});
        midlet = (ImageMorpher) MIDletBridge.getCurrentMIDlet();
        return await(MainMenu.class);
    }

    static File folder(String path)
    {
        // Only entries directly inside are deleted, and a folder that still holds files stays.
        File folder = new File(c, path);
        folder.mkdirs();
        for (File f : folder.listFiles())
        {
            f.delete();
        }
        return folder;
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 15 s for the condition; fails saying what was expected and what the phone shows. */
    static void until(Callable<Boolean> condition, String expected) throws Exception
    {
        // 300 tries of 50 ms. The condition is checked once more after the loop, so the last state
        // decides.
        for (int i = 0; i < 300 && !condition.call(); i++)
        {
            Thread.sleep(50);
        }
        if (!condition.call())
        {
            throw new AssertionError("expected " + expected + ", showing " + describe(current()));
        }
    }

    static <T> T await(Class<T> type) throws Exception
    {
        until(() -> type.isInstance(current()), type.getSimpleName());
        return type.cast(current());
    }

    static Form awaitForm(String title) throws Exception
    {
        until(() -> current() instanceof Form && title.equals(current().getTitle()), "form " + title);
        return (Form) current();
    }

    static String describe(Displayable d)
    {
        if (d instanceof Alert)
        {
            return "alert " + d.getTitle() + ": " + ((Alert) d).getString();
        }
        return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    /** The command with this label on the screen shown, or null. */
    static Command find(String label) throws Exception
    {
        // Reflection on the emulator's Displayable, because the command list is not public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current()))
        {
            if (((Command) c).getLabel().equals(label))
            {
                return (Command) c;
            }
        }
        return null;
    }

    /** Chooses the command with this label on the screen shown. */
    static void command(String label) throws Exception
    {
        Displayable d = current();
        Command c = find(label);
        if (c == null)
        {
            throw new AssertionError("no command " + label + " on " + describe(d));
        }
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }

    static void keys(MainMenu menu, int... codes)
    {
        for (int code : codes)
        {
            menu.keyPressed(code);
        }
    }

    static void keys(FileBrowserCanvas browser, int... codes)
    {
        for (int code : codes)
        {
            browser.keyPressed(code);
        }
    }

    /** Types into a text field of a form, as the phone tells the form's listener. */
    static void type(Form form, String label, String text) throws Exception
    {
        TextField field = (TextField) item(form, label);
        field.setString(text);
        // Tells the form's ItemStateListener, which setString alone does not do.
        field.notifyStateChanged();
    }

    static Item item(Form form, String label)
    {
        for (int i = 0; i < form.size(); i++)
        {
            if (label.equals(form.get(i).getLabel()))
            {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    static String text(Form form, String label)
    {
        Item item = item(form, label);
        return item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText();
    }

    static byte[] read(File file) throws Exception
    {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    static Object field(Object object, String name) throws Exception
    {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The entries the browser lists once it has finished going into a folder. */
    static Vector<?> entries(FileBrowserCanvas browser) throws Exception
    {
        // Waits until the browser stops traversing, so the names are complete.
        until(() -> !(Boolean) field(browser, "traversing"), "the folder listed");
        return (Vector<?>) field(browser, "entryNames");
    }

    /** Waits for the browser to list this entry, moves the focus onto it and presses fire. */
    static void enter(FileBrowserCanvas browser, String name) throws Exception
    {
        until(() -> entries(browser).contains(name), name);
        // The down presses count from the top, so this assumes the focus is on the first entry.
        for (int i = entries(browser).indexOf(name); i > 0; i--)
        {
            keys(browser, DOWN);
        }
        keys(browser, FIRE);
    }

    /** Opens the browser's animated "Pilihan" menu and chooses its command at this index. */
    static void menu(FileBrowserCanvas browser, int index) throws Exception
    {
        keys(browser, LEFT_SOFT);
        // -2 is the animState the browser has once its menu is fully open.
        until(() -> (Integer) field(browser, "animState") == -2, "the menu open");
        for (int i = 0; i < index; i++)
        {
            keys(browser, DOWN);
        }
        keys(browser, FIRE);
    }

    /** Hands these files of c:/ to ImageMorpher as its image picker does and waits for the options form. */
    static Form open(String... paths) throws Exception
    {
        String[] urls = new String[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            urls[i] = "file:///c:/" + paths[i];
        }
        Object before = midlet.entries;
        midlet.onCommand((Displayable) field(midlet, "imagePicker"), List.SELECT_COMMAND, urls);
        // Reading the images replaces the entries array, so a new reference means they are read.
        until(() -> midlet.entries != before, "the images read");
        return awaitOptions();
    }

    static Form awaitOptions() throws Exception
    {
        return (Form) awaitShown((Displayable) field(midlet, "optionsForm"));
    }

    static Displayable awaitShown(Displayable d) throws Exception
    {
        until(() -> current() == d, describe(d));
        return d;
    }

    /** Chooses "Simpan sebagai" and goes into these folders of c:/ in the folder picker. */
    static FileBrowserCanvas saveAsIn(String... folders) throws Exception
    {
        command("Simpan sebagai");
        FileBrowserCanvas picker = await(FileBrowserCanvas.class);
        enter(picker, "c:/");
        for (String folder : folders)
        {
            enter(picker, folder + "/");
        }
        return picker;
    }

    /** Fills the save form with a name and the format at this index (JPEG, GIF, PNG), saves and dismisses the alert. */
    static String save(String name, int format, String quality) throws Exception
    {
        Form saveForm = awaitForm("Menyimpan");
        type(saveForm, "Nama file", name);
        ChoiceGroup formats = (ChoiceGroup) item(saveForm, "Format");
        formats.setSelectedIndex(format, true);
        formats.notifyStateChanged();
        if (quality != null)
        {
            type(saveForm, "Kualitas (0-99): ", quality);
        }
        command("\u041e\u041a");
        Alert alert = await(Alert.class);
        command(Alert.DISMISS_COMMAND.getLabel());
        awaitOptions();
        return alert.getTitle() + ": " + alert.getString();
    }

    static String saveAs(String folder, String name, int format) throws Exception
    {
        menu(saveAsIn(folder), 1);
        return save(name, format, null);
    }

    /** The test picture: a colour gradient whose left quarter is transparent where the format keeps alpha. */
    static int pixel(int x, int y, int w, int h)
    {
        // The left quarter is fully transparent black. Elsewhere it is opaque, with red rising
        // with x, green with y, and blue 0x80. For example, w = 40 and x = 20 give red 127.
        return x < w / 4 ? 0 : 0xFF000080 | (x * 255 / w) << 16 | (y * 255 / h) << 8;
    }

    /** Writes the test picture into c:/folder/name in the format of its extension; a GIF gets this many frames. */
    static File image(File folder, String name, int w, int h, int frames) throws Exception
    {
        // ImageIO names the format "jpeg", not "jpg".
        String format = name.substring(name.indexOf('.') + 1).toLowerCase().replace("jpg", "jpeg");
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        File file = new File(folder, name);
        file.delete();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        if (frames > 1)
        {
            writer.prepareWriteSequence(null);
        }
        for (int i = 0; i < frames; i++)
        {
            // Only PNG gets ARGB, so other formats store the transparent quarter as black.
            BufferedImage image = new BufferedImage(w, h, format.equals("png")
                    ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    // Frames differ in blue. Frame 1 has 0x80 ^ 0x40 = 0xc0.
                    image.setRGB(x, y, pixel(x, y, w, h) ^ (i * 0x40));
                }
            }
            if (frames > 1)
            {
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            else
            {
                writer.write(image);
            }
        }
        if (frames > 1)
        {
            writer.endWriteSequence();
        }
        out.close();
        return file;
    }

    static File image(File folder, String name, int w, int h) throws Exception
    {
        return image(folder, name, w, h, 1);
    }

    /** How far, on average over the channels, a picture read back is from the test picture at its own size. */
    static double distance(File file) throws Exception
    {
        BufferedImage image = ImageIO.read(file);
        int w = image.getWidth(), h = image.getHeight();
        long sum = 0;
        for (int y = 0; y < h; y++)
        {
            // Skips the left quarter and one more column, and compares only the RGB channels.
            for (int x = w / 4 + 1; x < w; x++)
            {
                int a = image.getRGB(x, y), b = pixel(x, y, w, h);
                for (int shift = 0; shift < 24; shift += 8)
                {
                    sum += Math.abs((a >> shift & 255) - (b >> shift & 255));
                }
            }
        }
        // Mean difference per channel. For 40x20 that is columns 11-39, so 3 * 20 * 29 = 1740
        // values.
        return sum / (3.0 * h * (w - w / 4 - 1));
    }
}
