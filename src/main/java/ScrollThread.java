/**
 * Repaints the band of the canvas from just above its menu to the bottom every 10 ms for as long
 * as the canvas reports an animation, then repaints the whole canvas once. An interrupt during the
 * sleep ends the thread at once and skips that final full repaint.
 */
public final class ScrollThread extends Thread
{
    private final FileBrowserCanvas canvas;
    private final int width, height;

    ScrollThread(FileBrowserCanvas canvas, int width, int height)
    {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
    }

    public void run()
    {
        while (FileBrowserCanvas.animatingOf(canvas))
        {
            // The band starts two pixels above the menu's y and is menuWidth + 5 wide.
            int top = FileBrowserCanvas.menuYOf(canvas) - 2;
            canvas.repaint(0, top, FileBrowserCanvas.menuWidthOf(canvas) + 5, height - top);
            // serviceRepaints blocks until the queued paint has run, so each frame is drawn before
            // the sleep.
            canvas.serviceRepaints();

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException iex)
            {
                return;
            }
        }

        canvas.repaint(0, 0, width, height);
    }
}
