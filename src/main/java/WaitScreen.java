import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Form with a single status line, shown while a task runs on another thread.
 */
public final class WaitScreen extends Form
{
    private final Display display;
    private final StringItem statusItem = new StringItem(null, null);

    public WaitScreen(String title, Display display)
    {
        super(title);
        this.display = display;
        append(statusItem);
    }

    void setStatus(String status)
    {
        // The text is set before switching screens, so the form first appears with it.
        statusItem.setText(status);

        // the host may show a screen later than asked: wait for it, so that it cannot hide the alert that follows
        if (display.getCurrent() != this)
        {
            display.setCurrent(this);

            while (display.getCurrent() != this)
            {
                Thread.yield();
            }
        }
    }
}
