/**
 * Builds a tEXt chunk whose data is the keyword, one zero byte and the text, with each char cut to
 * its low byte.
 */
public class SoftwareChunk extends TextChunk
{
    public SoftwareChunk(String keyword, String text)
    {
        super("tEXt", latin1(keyword + '\0' + text));
    }

    private static byte[] latin1(String s)
    {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }
}
