/*
 * Loads a list of image files on a background thread and installs them as the midlet's current
 * entries. For each URL it takes the text after the last '/' as the name, picks a format group
 * from that name's extension, opens a stream and reads just enough of the header to get the width
 * and height, and for GIF also the frame count. The midlet's entries, chooser and screen are
 * changed only after every file has been read. The first failure shows the error and returns to
 * the browser, or to the main menu when no browser was given.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;

public final class ListTask extends Thread implements FormatConstants
{
    private final ImageMorpher midlet;
    private final String[] urls;
    private final Displayable browser;

    ListTask(ImageMorpher midlet, String[] urls, Displayable browser)
    {
        this.midlet = midlet;
        this.urls = urls;
        this.browser = browser;
    }

    public void run()
    {
        // Results are collected locally so that a failure part-way leaves the midlet's previous
        // entries untouched.
        ImageEntry[] entries = new ImageEntry[urls.length];
        String[] names = new String[urls.length];

        try
        {
            for (int i = 0; i < urls.length; i++)
            {
                names[i] = urls[i].substring(urls[i].lastIndexOf('/') + 1);
                midlet.waitScreen.setStatus(names[i]);
                DataInputStream in = Connector.openDataInputStream(urls[i]);

                try
                {
                    entries[i] = readEntry(in, names[i], kindOf(names[i]), urls[i]);
                }
                finally
                {
                    // The stream is closed even when kindOf or readEntry throws, before the
                    // exception reaches the catch below.
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            midlet.alertScreen.showError(e);
            midlet.display.setCurrent(midlet.alertScreen, (browser == null) ? midlet.mainMenu : browser);
            return;
        }

        midlet.entries = entries;
        // Resized copies belong to the old list and would line up with the wrong indexes, so they
        // are dropped.
        midlet.resizedEntries = null;
        midlet.canSaveInPlace = ImageMorpher.allEntriesHaveFormat(midlet);

        // An old chooser at the top of the form is removed so that it no longer lists the previous
        // names.
        if (midlet.optionsForm.get(0) == midlet.entryChooser)
        {
            midlet.optionsForm.delete(0);
        }

        // A single file gets no chooser; SaveTask treats a null chooser as "the typed file name
        // applies to this entry".
        midlet.entryChooser = (entries.length > 1) ? new EntryChooser(names) : null;
        midlet.showEntry(0);
        midlet.display.setCurrent(midlet.optionsForm);
    }

    /**
     * Returns the index of the first group that has a matching extension, ignoring case. For
     * example, "Photo.JPG" matches "jpg" as ".jpg"; the dot is required, so "xjpg" does not match.
     */
    private static int kindOf(String name) throws IOException
    {
        String lowerName = name.toLowerCase();

        for (int kind = 0; kind < extensionGroups.length; kind++)
        {
            for (int i = 0; i < extensionGroups[kind].length; i++)
            {
                if (lowerName.endsWith("." + extensionGroups[kind][i]))
                {
                    return kind;
                }
            }
        }

        throw new IOException("Format tidak dikenal: " + name);
    }

    private static ImageEntry readEntry(DataInputStream in, String name, int kind, String url)
            throws IOException
    {
        int width, height;

        switch (kind)
        {
            case JPEGType:
                if (in.readUnsignedShort() != 0xFFD8)
                {
                    throw new IOException("Bukan berkas JPEG: " + name);
                }

                // Walks the JPEG segments. Each 2-byte length counts itself, hence the skip of
                // length - 2. The loop ends only at a frame header or when a read hits the end of
                // the stream.
                while (true)
                {
                    int marker = in.readUnsignedShort();
                    int length = in.readUnsignedShort();

                    // These are the start-of-frame markers. C4, C8 and CC fall in the same range
                    // but are other segment types.
                    if ((marker >= 0xFFC0) && (marker <= 0xFFCF) && (marker != 0xFFC4)
                            && (marker != 0xFFC8) && (marker != 0xFFCC))
                    {
                        // Skips the sample precision byte; height comes before width in the frame
                        // header.
                        in.skipBytes(1);
                        height = in.readUnsignedShort();
                        width = in.readUnsignedShort();
                        break;
                    }

                    in.skipBytes(length - 2);
                }
                break;

            case GIFType:
                // Skips the 6-byte signature. After the screen size, the 2 bytes skipped are the
                // background colour index and the aspect ratio, followed by any global colour
                // table.
                in.skipBytes(6);
                width = littleEndian(in, 2);
                height = littleEndian(in, 2);
                int flags = in.readUnsignedByte();
                in.skipBytes(2 + colorTableSize(flags));
                int frames = 0;

                for (int block = in.readUnsignedByte(); block != 0x3B; block = in.readUnsignedByte())
                {
                    // An image descriptor counts as one frame. Its position and size (8 bytes) are
                    // skipped, and then its local colour table plus the LZW code size byte, which
                    // is the +1.
                    if (block == 0x2C)
                    {
                        frames++;
                        in.skipBytes(8);
                        in.skipBytes(colorTableSize(in.readUnsignedByte()) + 1);
                    }
                    else
                    {
                        // Any other block is an extension, and this skips its label byte; in both
                        // cases the data sub-blocks follow, ending with a zero size.
                        in.skipBytes(1);
                    }

                    for (int size = in.readUnsignedByte(); size != 0; size = in.readUnsignedByte())
                    {
                        in.skipBytes(size);
                    }
                }

                if (frames > 1)
                {
                    return new AnimatedEntry(name, kind, width, height, url, frames);
                }
                break;

            case PNGType:
                // Skips the 8-byte signature plus the IHDR chunk's length and type, so the next 8
                // bytes are the big-endian width and height.
                in.skipBytes(16);
                width = in.readInt();
                height = in.readInt();
                break;

            case BMPType:
                in.skipBytes(18);
                width = littleEndian(in, 4);
                // Skips the 14-byte file header and the 4-byte DIB size. A negative height marks
                // top-down rows, and abs gives the row count.
                height = Math.abs(littleEndian(in, 4));
                break;

            default:
                multiByteInt(in);
                in.skipBytes(1);
                width = multiByteInt(in);
                height = multiByteInt(in);
        }

        return new ImageEntry(name, kind, width, height, url);
    }

    /**
     * With bit 0x80 set, the table has 2^(n+1) RGB triples. For example, flags 0xF7 gives n = 7
     * and 3 << 8 = 768 bytes.
     */
    private static int colorTableSize(int flags)
    {
        return ((flags & 0x80) == 0) ? 0 : 3 << ((flags & 7) + 1);
    }

    /**
     * Bytes 0x40 0x01 give 0x140 = 320. With 4 bytes the top byte lands in the sign bit, so BMP
     * heights can come out negative.
     */
    private static int littleEndian(DataInputStream in, int bytes) throws IOException
    {
        int value = 0;

        for (int i = 0; i < bytes; i++)
        {
            value |= in.readUnsignedByte() << (8 * i);
        }

        return value;
    }

    /**
     * Each byte adds 7 bits, and the high bit means another byte follows; for example, 0x81 0x00
     * gives (1 << 7) | 0 = 128.
     */
    private static int multiByteInt(DataInputStream in) throws IOException
    {
        int value = 0;
        int b;

        do
        {
            b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7F);
        }
        while ((b & 0x80) != 0);

        return value;
    }
}
