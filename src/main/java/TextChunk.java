/**
 * Splits a chunk's data into keyword and text, keeping the type and the raw bytes it was built
 * from.
 */
public class TextChunk
{
    public String keyword, text = "";
    final String type;
    final byte[] data;

    TextChunk(String type, byte[] data)
    {
        this.type = type;
        this.data = data;
        int k = 0;
        // The keyword runs up to the first zero byte, read as Latin-1; data with no zero byte
        // throws when the scan passes its end.
        while (data[k] != 0)
        {
            k++;
        }
        keyword = latin1(data, 0, k++);
        if (type.equals("tEXt"))
        {
            text = latin1(data, k, data.length - k);
        }
        else if (type.equals("iTXt") && data[k] == 0)
        {
            // For iTXt with compression flag 0, skips the flag and method bytes, then two
            // zero-terminated fields, the language tag and the translated keyword.
            k += 2;
            for (int n = 0; n < 2; k++)
            {
                if (data[k] == 0)
                {
                    n++;
                }
            }
            try
            {
                // If decoding fails, text keeps its empty default.
                text = new String(data, k, data.length - k, "UTF-8");
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Maps each byte to the char of its unsigned value, so byte -23 becomes char 233.
     */
    private static String latin1(byte[] b, int off, int len)
    {
        char[] c = new char[len];
        for (int i = 0; i < len; i++)
        {
            c[i] = (char) (b[off + i] & 255);
        }
        return new String(c);
    }
}
