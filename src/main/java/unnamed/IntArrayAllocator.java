package unnamed;

/**
 * Probes the heap by allocating an int array of the asked length.
 */
public class IntArrayAllocator {
    public static boolean hasFreeMemory(long length) {
        try {
            int[] probe = new int[(int) length];
            return probe.length == length;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }
}
