/*
 * Keeps two parallel vectors, so the keyword at any index belongs to the chunk at the same index;
 * remove drops both entries together.
 */
import java.util.Vector;

public class ChunkList
{
    public Vector keywords = new Vector();
    public Vector chunks = new Vector();

    public void add(TextChunk chunk)
    {
        keywords.addElement(chunk.keyword);
        chunks.addElement(chunk);
    }

    public void remove(TextChunk chunk)
    {
        int i = chunks.indexOf(chunk);
        if (i >= 0)
        {
            keywords.removeElementAt(i);
            chunks.removeElementAt(i);
        }
    }
}
