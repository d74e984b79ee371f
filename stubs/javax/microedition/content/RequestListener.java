// Stand-in for JSR-211's RequestListener (MicroEmulator has no JSR-211).
package javax.microedition.content;

public interface RequestListener
{
    void invocationRequestNotify(ContentHandlerServer server);
}
