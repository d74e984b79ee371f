/*
 * Case-insensitive insertion sort for vectors of names, plus a split that puts names with the
 * listed extensions first and sorts each part separately.
 */
import java.util.Vector;

public final class EntrySorter
{
    /**
     * Compares lowercase toString values. The sort is stable, so names that differ only in case
     * keep their input order.
     */
    static void sort(Vector names)
    {
        for (int i = 1; i < names.size(); i++)
        {
            Object name = names.elementAt(i);
            int j = i;

            while ((j > 0) && (name.toString().toLowerCase().compareTo(
                    names.elementAt(j - 1).toString().toLowerCase()) < 0))
            {
                names.setElementAt(names.elementAt(j - 1), j);
                j--;
            }

            names.setElementAt(name, j);
        }
    }

    // names with one of the extensions come first; returns the bounds of that part
    static int[] sortByExtensions(Vector names, String[] extensions, boolean ignoreCase)
    {
        Vector others = new Vector();

        // Walking backwards keeps removals from shifting unvisited indices, and inserting at the
        // front of others keeps their original order.
        for (int i = names.size() - 1; i >= 0; i--)
        {
            String name = (String) names.elementAt(i);

            if (!hasExtension(ignoreCase ? name.toLowerCase() : name, extensions))
            {
                others.insertElementAt(name, 0);
                names.removeElementAt(i);
            }
        }

        sort(names);
        sort(others);
        int count = names.size();

        for (int i = 0; i < others.size(); i++)
        {
            names.addElement(others.elementAt(i));
        }

        // Example: a.png, B.txt, c.PNG with extensions {".png"} and ignoreCase give a.png, c.PNG,
        // B.txt and bounds {0, 2}.
        return new int[]
        {
            0, count
        };
    }

    private static boolean hasExtension(String name, String[] extensions)
    {
        for (int i = 0; i < extensions.length; i++)
        {
            if (name.endsWith(extensions[i]))
            {
                return true;
            }
        }

        return false;
    }
}
