// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.Parsing;

import alice.tuprolog.Int;
import alice.tuprolog.Number;
import alice.tuprolog.Struct;
import alice.tuprolog.Term;
import alice.tuprolog.Var;
import aplprolog.datastructures.StringStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Turns Prolog text into int[] cells and cells back into terms and text. The cells of a term are
 * -2, name id, arity, arguments (atoms and compounds); -1, value (integers); -4, id of the text
 * (floats); -3, n (the n-th variable by first occurrence).
 */
public class PrologParser {
	private final StringStorage storage;

	/**
	 * @param storage the names that ids stand for
	 */
	public PrologParser(StringStorage storage) {
		this.storage = storage;
	}

	/**
	 * Returns the id of a name.
	 */
	public int strID(String name) {
		return storage.getID(name);
	}

	/**
	 * Parses a query, with or without its final full stop, as {@link #encodeQuery} encodes it.
	 */
	public int[] parseQuery(String text, StringStorage storage) throws ParseException {
		return encodeQuery(parse(text), storage);
	}

	/**
	 * Parses a term, with or without its final full stop; withTrailer adds the variable part, the end of the term and 1.
	 */
	public int[] parseFact(String text, StringStorage storage, boolean withTrailer) throws ParseException {
		return encodeTerm(parse(text), storage, withTrailer);
	}

	/**
	 * Encodes a term; withTrailer adds the variable part, the end of the term and 1.
	 */
	public int[] encodeTerm(Term term, StringStorage storage, boolean withTrailer) {
		Encoder encoder = new Encoder(storage);
		encoder.add(term);
		if (withTrailer) {
			int end = encoder.cells.size();
			encoder.addVariables();
			encoder.cells.add(end);
			encoder.cells.add(1);
		}
		return encoder.toArray();
	}

	/**
	 * Encodes a goal or conjunction of goals as a query: the goals, for each variable the positions of its
	 * cells and their count, the number of variables, the start of each goal and the end of the last,
	 * highest first, and their number.
	 */
	public int[] encodeQuery(Term query, StringStorage storage) {
		Encoder encoder = new Encoder(storage);
		ArrayList<Integer> starts = new ArrayList<Integer>();
		ArrayList<Term> goals = new ArrayList<Term>();
		Term goal = query.getTerm();
		while (goal instanceof Struct && ((Struct) goal).getName().equals(",") && ((Struct) goal).getArity() == 2) {
			goals.add(((Struct) goal).getArg(0));
			goal = ((Struct) goal).getArg(1).getTerm();
		}
		goals.add(goal);
		for (Term each : goals) {
			starts.add(0, encoder.cells.size());
			encoder.add(each);
		}
		starts.add(0, encoder.cells.size());
		encoder.addVariables();
		encoder.cells.addAll(starts);
		encoder.cells.add(starts.size());
		return encoder.toArray();
	}

	/**
	 * Decodes the term that starts at pos.
	 */
	public Term decode(int[] cells, int pos) {
		return new Decoder(cells, pos).next();
	}

	/**
	 * Decodes the goals of a query as one conjunction; the variable part is not read.
	 */
	public Term decodeQuery(int[] query) {
		int end = query[query.length - 1 - query[query.length - 1]];
		Decoder decoder = new Decoder(query, 0);
		Term goals = decoder.next();
		while (decoder.pos < end)
			goals = new Struct(",", goals, decoder.next());
		return goals;
	}

	/**
	 * Returns the text of the term that starts at pos.
	 */
	public String toText(int[] cells, int pos) {
		return decode(cells, pos).toString();
	}

	/**
	 * Returns where the term that starts at pos ends.
	 */
	public int skip(int[] cells, int pos) {
		Decoder decoder = new Decoder(cells, pos);
		decoder.next();
		return decoder.pos;
	}

	private static Term parse(String text) throws ParseException {
		String term = text.trim();
		try {
			return Term.createTerm(term.endsWith(".") ? term.substring(0, term.length() - 1) : term);
		} catch (RuntimeException e) {
			throw new ParseException("Cannot parse " + text);
		}
	}

	/**
	 * Writes terms into cells, numbering their variables.
	 */
	private static class Encoder {
		final ArrayList<Integer> cells = new ArrayList<Integer>();
		final IdentityHashMap<Term, Integer> variables = new IdentityHashMap<Term, Integer>();
		final ArrayList<ArrayList<Integer>> uses = new ArrayList<ArrayList<Integer>>();
		final StringStorage storage;

		Encoder(StringStorage storage) {
			this.storage = storage;
		}

		void add(Term term) {
			term = term.getTerm();
			if (term instanceof Var) {
				Integer n = variables.get(term);
				if (n == null) {
					variables.put(term, n = uses.size());
					uses.add(new ArrayList<Integer>());
				}
				uses.get(n).add(cells.size());
				cells.add(-3);
				cells.add(n);
			} else if (term instanceof Struct) {
				Struct struct = (Struct) term;
				cells.add(-2);
				cells.add(storage.getID(struct.getName()));
				cells.add(struct.getArity());
				for (int i = 0; i < struct.getArity(); i++)
					add(struct.getArg(i));
			} else if (((Number) term).isInteger()) {
				cells.add(-1);
				cells.add(((Number) term).intValue());
			} else {
				cells.add(-4);
				cells.add(storage.getID(term.toString()));
			}
		}

		void addVariables() {
			for (ArrayList<Integer> use : uses) {
				cells.addAll(use);
				cells.add(use.size());
			}
			cells.add(uses.size());
		}

		int[] toArray() {
			return cells.stream().mapToInt(Integer::intValue).toArray();
		}
	}

	/**
	 * Reads terms from cells.
	 */
	private class Decoder {
		final int[] cells;
		final HashMap<Integer, Var> variables = new HashMap<Integer, Var>();
		int pos;

		Decoder(int[] cells, int pos) {
			this.cells = cells;
			this.pos = pos;
		}

		Term next() {
			int tag = cells[pos], value = cells[pos + 1];
			pos += 2;
			if (tag == -1)
				return new Int(value);
			if (tag == -3)
				return variables.computeIfAbsent(value, n -> new Var());
			if (tag == -4)
				return Term.createTerm(storage.getString(value));
			Term[] args = new Term[cells[pos++]];
			for (int i = 0; i < args.length; i++)
				args[i] = next();
			return args.length == 0 ? new Struct(storage.getString(value)) : new Struct(storage.getString(value), args);
		}
	}
}
