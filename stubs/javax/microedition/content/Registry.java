// Stand-in for JSR-211's Registry (MicroEmulator has no JSR-211): keeps registrations in memory and hands a request
// made by another caller to the handler registered for its type or its URL's suffix.
package javax.microedition.content;

import java.util.Hashtable;

public final class Registry
{
    private static final Hashtable handlers = new Hashtable();

    public static Registry getRegistry(String classname)
    {
        return new Registry();
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
            String[] actions, ActionNameMap[] actionnames, String id, String[] accessAllowed)
    {
        ContentHandlerServer server = new ContentHandlerServer();

        for (int i = 0; i < types.length; i++)
        {
            handlers.put(types[i], server);
        }

        for (int i = 0; i < suffixes.length; i++)
        {
            handlers.put(suffixes[i], server);
        }

        return server;
    }

    /**
     * No matching handler gives false here; JSR-211 throws ContentHandlerException.
     */
    public boolean invoke(Invocation invocation)
    {
        String url = invocation.getURL();
        String key = (invocation.getType() != null) ? invocation.getType()
                : url.substring(url.lastIndexOf('.')).toLowerCase();
        ContentHandlerServer server = (ContentHandlerServer) handlers.get(key);

        if (server == null)
        {
            return false;
        }

        server.request(invocation);
        return true;
    }
}
