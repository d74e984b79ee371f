/*
 * Captures standard output while the phone starts and checks that it contains the MIDI messages of
 * the start chime, in order.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ChimeTest
{
    @Test
    public void theStartPlaysTheChimeOnTheMidiDevice() throws Exception
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Phone.start();
        // Gives the chime 1.5 s to play before the output is read.
        Thread.sleep(1500);

        // A program change (c0) to 30 first, then three chords, each note-on (90) for both notes
        // at velocity 127 followed by note-off (80) for both.
        StringBuilder chime = new StringBuilder("MIDI c0 30 0\n");
        for (int[] chord : new int[][] {{38, 43}, {39, 44}, {40, 45}})
        {
            chime.append("MIDI 90 " + chord[0] + " 127\nMIDI 90 " + chord[1] + " 127\n");
            chime.append("MIDI 80 " + chord[0] + " 0\nMIDI 80 " + chord[1] + " 0\n");
        }
        // Carriage returns are stripped so either line ending matches; the whole output is the
        // failure message.
        assertTrue(printed.toString(), printed.toString().replace("\r", "").contains(chime));
    }
}
