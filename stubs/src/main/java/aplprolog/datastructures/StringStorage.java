// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.datastructures;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The names of atoms and functors and the ids that stand for them in encoded terms.
 */
public class StringStorage {
	private final HashMap<String, Integer> ids = new HashMap<String, Integer>();
	private final ArrayList<String> names = new ArrayList<String>();

	/** Returns the id of a name, given to it now if it had none. */
	public synchronized int getID(String name) {
		return ids.computeIfAbsent(name, n -> {
			names.add(n);
			return names.size() - 1;
		});
	}

	/** Returns the name an id stands for. */
	public synchronized String getString(int id) {
		return names.get(id);
	}
}
