/**
 * Linear search that returns the first index holding the value, or -1 when it is absent.
 */
public final class ArrayUtil
{
    static int indexOf(int value, int[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == value)
            {
                return i;
            }
        }

        return -1;
    }
}
