/**
 * Adds amount to every element of indices, in place.
 */
public final class SortIndexer
{
    static void offset(int[] indices, int amount)
    {
        for (int i = 0; i < indices.length; i++)
        {
            indices[i] += amount;
        }
    }
}
