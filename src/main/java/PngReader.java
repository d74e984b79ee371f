/*
 * Reads a PNG stream chunk by chunk up to IEND, copying each byte it reads into memory while
 * noting size, colour type, transparency and text chunks. The platform Image then decodes that
 * copy and getRGB returns its pixels as ARGB, so decoding is left to the platform while the
 * metadata comes from here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PngReader
{
    public static PngImage read(DataInputStream in, String url) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream copy = new DataOutputStream(bytes);
        // Checks the 8-byte PNG signature; url is used only in the error message.
        if (in.readInt() != 0x89504e47 || in.readInt() != 0x0d0a1a0a)
        {
            throw new IOException("Bukan berkas PNG: " + url);
        }
        copy.writeInt(0x89504e47);
        copy.writeInt(0x0d0a1a0a);
        ChunkList chunks = new ChunkList();
        int width = 0, height = 0, colorType = 0;
        boolean alpha = false;
        String type;
        do
        {
            byte[] t = new byte[4];
            // Each chunk is a length, a 4-byte type, the data and a CRC, and all four are copied
            // unchanged.
            byte[] data = new byte[in.readInt()];
            in.readFully(t);
            in.readFully(data);
            copy.writeInt(data.length);
            copy.write(t);
            copy.write(data);
            copy.writeInt(in.readInt());
            type = new String(t);
            if (type.equals("IHDR"))
            {
                DataInputStream h = new DataInputStream(new ByteArrayInputStream(data));
                width = h.readInt();
                height = h.readInt();
                // Skips the bit depth; colour types 4 and 6 carry an alpha channel, and a tRNS
                // chunk also counts as alpha.
                h.readByte();
                colorType = h.readByte();
                alpha = colorType >= 4;
            }
            else if (type.equals("tRNS"))
            {
                alpha = true;
            }
            else if (type.equals("tEXt") || type.equals("zTXt") || type.equals("iTXt"))
            {
                chunks.add(new TextChunk(type, data));
            }
        }
        while (!type.equals("IEND"));
        byte[] file = bytes.toByteArray();
        int[] pixels = new int[width * height];
        Image.createImage(file, 0, file.length).getRGB(pixels, 0, width, 0, 0, width, height);
        return new PngImage(pixels, width, height, colorType, 4, alpha, chunks);
    }
}
