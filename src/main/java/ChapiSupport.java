/*
 * Registers the MIDlet class as a content handler for the listed formats and names. Each incoming
 * request's URL is passed to the MIDlet as if one file had been selected, and the request is then
 * reported finished.
 */
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.List;

public final class ChapiSupport implements RequestListener
{
    private final ImageMorpher midlet;

    ChapiSupport(ImageMorpher midlet)
    {
        this.midlet = midlet;
        String name = midlet.getClass().getName();

        try
        {
            // A registration failure is only printed; construction still succeeds, but no listener
            // is set.
            Registry.getRegistry(name).register(name, ImageMorpher.extensionFormats,
                    ImageMorpher.extensionNames, null, null, null, null).setListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void invocationRequestNotify(ContentHandlerServer server)
    {
        // With false the call does not wait, so it returns null when no request is pending.
        Invocation invocation = server.getRequest(false);

        if (invocation != null)
        {
            midlet.onCommand(null, List.SELECT_COMMAND, new String[]
                    {
                        invocation.getURL()
                    });
            server.finish(invocation, Invocation.OK);
        }
    }
}
