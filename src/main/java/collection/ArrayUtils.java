/*
 * Linear search of an int array: an empty array gives false, and a null array throws a
 * NullPointerException.
 */
package collection;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean contains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
