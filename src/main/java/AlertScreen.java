/*
 * Error alert whose text showError sets from an exception's message, or from toString when the
 * message is null.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class AlertScreen extends Alert
{
    public AlertScreen()
    {
        super("Kesalahan", null, null, AlertType.ERROR);
    }

    void showError(Exception e)
    {
        e.printStackTrace();
        setString((e.getMessage() == null) ? e.toString() : e.getMessage());
    }
}
