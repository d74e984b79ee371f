/*
 * Reads a theme document from a stream and sets seven static colours, each from the hexadecimal
 * text between an opening tag of the same name and the next '<'.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Theme
{
    static int highlightColor, textColor, backgroundColor, titleColor, borderColor,
            selectedTextColor, disabledTextColor;

    static void load(InputStream in) throws IOException
    {
        StringBuffer buffer = new StringBuffer();

        // Each byte becomes one char, so the document is read as Latin-1; the stream is closed
        // only after a complete read, not when a read throws.
        for (int c = in.read(); c != -1; c = in.read())
        {
            buffer.append((char) c);
        }

        in.close();
        String xml = buffer.toString();

        highlightColor = color(xml, "highlightColor");
        textColor = color(xml, "textColor");
        backgroundColor = color(xml, "backgroundColor");
        titleColor = color(xml, "titleColor");
        borderColor = color(xml, "borderColor");
        selectedTextColor = color(xml, "selectedTextColor");
        disabledTextColor = color(xml, "disabledTextColor");
    }

    private static int color(String xml, String tag)
    {
        // The value starts after the opening tag: its index plus the tag length plus 2 for the
        // angle brackets.
        int start = xml.indexOf("<" + tag + ">") + tag.length() + 2;

        // The text is trimmed and parsed as base 16, so "<textColor> ff0000 </textColor>" gives
        // 0xff0000; text that is not hexadecimal throws NumberFormatException.
        return Integer.parseInt(xml.substring(start, xml.indexOf('<', start)).trim(), 16);
    }
}
