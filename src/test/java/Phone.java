import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts ImageMorpher headless in MicroEmulator on a file system of its own and uses it as a person would. */
class Phone
{
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static final File home = new File("target/phone").getAbsoluteFile();
    static final File c = new File(home, ".microemulator/filesystem/c:");

    static ImageMorpher midlet;

    static
    {
        c.mkdirs();
        new File(c, "other").mkdirs();
        new File(home, ".microemulator/filesystem/e:").mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    static ImageMorpher start() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "ImageMorpher", "--propertiesjad", "ImageMorpher.jad"});
        midlet = (ImageMorpher) MIDletBridge.getCurrentMIDlet();
        await(MainMenu.class);
        return midlet;
    }

    static File folder(String path)
    {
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

    static <T> T await(Class<T> type) throws InterruptedException
    {
        for (int i = 0; i < 300 && !type.isInstance(current()); i++)
        {
            Thread.sleep(50);
        }
        if (!type.isInstance(current()))
        {
            throw new AssertionError("expected " + type.getSimpleName() + ", showing " + describe(current()));
        }
        return type.cast(current());
    }

    static Form awaitForm(String title) throws InterruptedException
    {
        for (int i = 0; i < 300 && !(current() instanceof Form && title.equals(current().getTitle())); i++)
        {
            Thread.sleep(50);
        }
        if (!(current() instanceof Form && title.equals(current().getTitle())))
        {
            throw new AssertionError("expected form " + title + ", showing " + describe(current()));
        }
        return (Form) current();
    }

    static String describe(Displayable d)
    {
        if (d instanceof javax.microedition.lcdui.Alert)
        {
            return "alert " + d.getTitle() + ": " + ((javax.microedition.lcdui.Alert) d).getString();
        }
        return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    /** Chooses the command with this label on the screen shown. */
    static void command(String label) throws Exception
    {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d))
        {
            if (((Command) c).getLabel().equals(label))
            {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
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

    static byte[] read(File f) throws Exception
    {
        return Files.readAllBytes(f.toPath());
    }
}
