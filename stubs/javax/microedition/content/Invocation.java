// Stand-in for JSR-211's Invocation (MicroEmulator has no JSR-211): a request's URL, type and status.
package javax.microedition.content;

public final class Invocation
{
    public static final int OK = 5;

    private final String url, type;
    private int status = 1;

    public Invocation(String url, String type)
    {
        this.url = url;
        this.type = type;
    }

    public String getURL()
    {
        return url;
    }

    public String getType()
    {
        return type;
    }

    public int getStatus()
    {
        return status;
    }

    void setStatus(int status)
    {
        this.status = status;
    }
}
