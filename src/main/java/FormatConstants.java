/**
 * Format ids index three parallel tables: display labels, filename extensions and MIME types. For
 * example, GIFType 1 maps to "GIF", {"gif"} and "image/gif".
 */
public interface FormatConstants
{
    int JPEGType = 0;
    int GIFType = 1;
    int PNGType = 2;
    int BMPType = 3;
    int WBMPType = 4;

    String[] formatLabels =
    {
        "JPEG", "GIF", "PNG", "BMP", "WBMP"
    };

    String[][] extensionGroups =
    {
        {
            "jpg", "jpeg", "jpe"
        },
        {
            "gif"
        },
        {
            "png"
        },
        {
            "bmp"
        },
        {
            "wbmp"
        }
    };

    String[] formatCodes =
    {
        "image/jpeg", "image/gif", "image/png", "image/bmp", "image/vnd.wap.wbmp"
    };
}
