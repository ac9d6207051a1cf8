// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.prolog;

import alice.tuprolog.InvalidLibraryException;
import alice.tuprolog.NoSolutionException;
import alice.tuprolog.Struct;
import alice.tuprolog.Term;
import alice.tuprolog.Theory;
import alice.tuprolog.TheoryManager;
import aplprolog.Parsing.ParseException;
import aplprolog.Parsing.PrologParser;
import aplprolog.datastructures.PrimIntArrayList;
import aplprolog.datastructures.StringStorage;

import java.io.FileInputStream;

/**
 * A Prolog engine whose terms and queries are handed over as int[] cells.
 */
public class Prolog {
	/** The tuProlog engine that does the work. */
	final alice.tuprolog.Prolog engine = new alice.tuprolog.Prolog();
	/** The names that ids stand for. */
	public final StringStorage strStorage = new StringStorage();
	/** Turns text into cells and back. */
	public final PrologParser mp = new PrologParser(strStorage);
	/** The builtins for changes that can be undone, external actions and queued calls. */
	public final Builtins builtin = new Builtins(this);
	/** The program's clauses. */
	public final TheoryManager rulebase = engine.getTheoryManager();
	/** The last solution. */
	public final IntHarvester harvester = new IntHarvester();
	/** Whether the solution of a query, or no, is printed. */
	public boolean traceSol = false;
	/** Whether queries are traced. */
	public boolean trace = false;
	/** Whether the last query changed the rule base. */
	public boolean rulesModified = false;

	/** Creates an engine with the builtins loaded. */
	public Prolog() {
		try {
			engine.loadLibrary(builtin);
		} catch (InvalidLibraryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Consults a Prolog file; errors are printed. What the flag means is not known here: it is ignored. */
	public void loadfile(String path, boolean flag) {
		try (FileInputStream in = new FileInputStream(path)) {
			engine.addTheory(new Theory(in));
		} catch (Exception e) {
			System.err.println("Cannot load " + path + ": " + e);
		}
	}

	/** Adds encoded clauses, in order. What the flag means is not known here: it is ignored. */
	public void takeOverRules(PrimIntArrayList rules, boolean flag) {
		for (int i = 0; i < rules.pointer; i++)
			rulebase.assertZ((Struct) mp.decode(rules.arraydata[i], 0), true, null, false);
	}

	/** Like {@link #query(int[])}, for a query given as text. */
	public boolean query(String query) throws ParseException {
		return query(mp.parseQuery(query, strStorage));
	}

	/** Finds the first solution of a query and puts it into the harvester; returns whether there is one. */
	public boolean query(int[] query) {
		rulesModified = false;
		boolean solved = true;
		try {
			Term solution = engine.solve(mp.decodeQuery(query)).getSolution();
			harvester.text = solution.toString();
		} catch (NoSolutionException e) {
			solved = false;
		}
		if (traceSol)
			System.out.println(solved ? harvester.text : "no");
		return solved;
	}
}
