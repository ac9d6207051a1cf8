// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.datastructures;

import java.util.Arrays;

/**
 * A growing list of int arrays.
 */
public class PrimIntArrayList {
	/** The items; those below <code>pointer</code> are in use. */
	public int[][] arraydata = new int[8][];
	/** The number of items. */
	public int pointer = 0;

	/** Appends an item. */
	public void add(int[] item) {
		if (pointer == arraydata.length)
			arraydata = Arrays.copyOf(arraydata, pointer * 2);
		arraydata[pointer++] = item;
	}

	/** Removes all items. */
	public void clear() {
		pointer = 0;
	}
}
