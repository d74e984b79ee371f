// Stand-in for JSR-135's MIDIControl, which MicroEmulator 2.0.4 lacks: only the members ImageMorpher uses.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
    int NOTE_ON = 0x90;

    void shortMidiEvent(int type, int data1, int data2);
}
