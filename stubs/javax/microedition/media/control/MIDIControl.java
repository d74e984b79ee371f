// Stand-in for JSR-135's MIDIControl, which MicroEmulator 2.0.4 lacks: only the member ImageMorpher calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
    void shortMidiEvent(int type, int data1, int data2);
}
