// Stand-in for JSR-135's Manager, ahead of MicroEmulator's on the run and test classpath, never in the MIDlet jar:
// "device://midi" is a stand-in MIDI device whose MIDIControl prints each event it is handed.
package javax.microedition.media;

import javax.microedition.media.control.MIDIControl;

public final class Manager
{
    public static Player createPlayer(String locator) throws MediaException
    {
        // Other locators throw, unlike JSR-135, which also creates players for media URLs.
        if (!"device://midi".equals(locator))
        {
            throw new MediaException(locator);
        }

        return new MidiDevice();
    }
}

final class MidiDevice implements Player, MIDIControl
{
    /**
     * Starts REALIZED, unlike JSR-135, where a new Player is UNREALIZED until realize().
     */
    private int state = REALIZED;

    public void shortMidiEvent(int type, int data1, int data2)
    {
        System.out.println("MIDI " + Integer.toHexString(type) + " " + data1 + " " + data2);
    }

    public Control getControl(String type)
    {
        return type.equals("javax.microedition.media.control.MIDIControl") ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] {this};
    }

    public void start()
    {
        state = STARTED;
    }

    public void stop()
    {
        state = PREFETCHED;
    }

    public void close()
    {
        state = CLOSED;
    }

    public int getState()
    {
        return state;
    }

    public void realize()
    {
    }

    public void prefetch()
    {
    }

    public void deallocate()
    {
    }

    public long setMediaTime(long time)
    {
        return 0;
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "audio/midi";
    }

    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
    }

    public void removePlayerListener(PlayerListener listener)
    {
    }
}
