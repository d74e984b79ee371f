// Stand-in for JSR-211's ContentHandlerServer (MicroEmulator has no JSR-211): queues the requests made to a
// registered handler and tells its listener.
package javax.microedition.content;

import java.util.Vector;

public final class ContentHandlerServer
{
    private final Vector requests = new Vector();
    private RequestListener listener;

    public void setListener(RequestListener listener)
    {
        this.listener = listener;
    }

    /**
     * Ignores wait: an empty queue gives null at once, where JSR-211 blocks.
     */
    public Invocation getRequest(boolean wait)
    {
        if (requests.isEmpty())
        {
            return null;
        }

        Invocation invocation = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return invocation;
    }

    public boolean finish(Invocation invocation, int status)
    {
        invocation.setStatus(status);
        return false;
    }

    void request(Invocation invocation)
    {
        requests.addElement(invocation);

        if (listener != null)
        {
            listener.invocationRequestNotify(this);
        }
    }
}
