public final class TextUtil
{
    // the name without its extension, with the characters a file name cannot hold made '_'
    static String encodeName(String name)
    {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".png", whole. For example,
        // "a:b.jpg" becomes "a_b".
        StringBuffer buffer = new StringBuffer((dot > 0) ? name.substring(0, dot) : name);

        for (int i = 0; i < buffer.length(); i++)
        {
            if ("\\/:*?\"<>|".indexOf(buffer.charAt(i)) != -1)
            {
                buffer.setCharAt(i, '_');
            }
        }

        return buffer.toString();
    }
}
