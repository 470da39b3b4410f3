package lordano.utils;

import java.util.List;

/**
 * This structure is suitable for searching through sorted
 * collections.
 * <p>All elements of the collection should be sorted in ascending order.
 *    A search returns the index of the last element not greater than the key,
 *    or -1 if the key is smaller than the first element.
 * @see java.util.List
 */

public class TableSearch {

    private List list;
    int lastIndex = 0;

    public TableSearch(List list_) {
        list = list_;
    }

    /**
     * Starts at lastIndex, doubles the step until the key is bracketed, then bisects. The list
     * must not be empty.
     */
    public int search(Comparable key) {
        int i, s, step, ka;
        i = lastIndex;
        step = 1;
        s = list.size();
        // A start index past the end is clamped to the last element.
        if (lastIndex >= s) i = lastIndex = s - 1;
        if (key.compareTo(list.get(i)) >= 0) {
            // widen the range upwards until the key is bracketed
            ka = i + 1;
            if (ka >= s) return i;
            while (true) {
                if (key.compareTo(list.get(ka)) < 0) break;
                i = ka;
                ka = i + (step *= 2);
                if (ka >= s) {
                    ka = s;
                    break;
                }
            }
        } else {
            // A key below the first element gives -1.
            if (i == 0) return -1;
            ka = i;
            --i;
            while (key.compareTo(list.get(i)) < 0) {
                ka = i;
                i -= (step *= 2);
                if (i < 0) {
                    i = -1;
                    break;
                }
            }
        }
        // Invariant: list[s] <= key < list[i], where s may be -1 and i may be size. Example:
        // [1,3,5,7] with key 6 ends with s = 2.
        for (s = i, i = ka; (i - s) != 1;) {
            if (key.compareTo(list.get((ka = (i + s) >> 1))) < 0) {
                i = ka;
            } else {
                s = ka;
            }
        }
        return s;
    }
}
