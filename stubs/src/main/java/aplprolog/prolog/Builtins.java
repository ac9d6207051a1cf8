// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.prolog;

import alice.tuprolog.Library;
import alice.tuprolog.NoSolutionException;
import alice.tuprolog.SolveInfo;
import alice.tuprolog.Struct;
import alice.tuprolog.Term;
import aplprolog.datastructures.PrimIntArrayList;

import java.util.HashMap;

/**
 * The builtins of the engine: assert/1, asserta/1, assertz/1 and retract/1, which log their inverse so
 * that undo/0 can take them back; external/1, which hands a call to a registered action; queue/1,
 * which keeps a call until commit/0 runs it.
 */
public class Builtins extends Library {

	/**
	 * Answers the calls of an external action.
	 */
	public interface ExternalAction {
		/** Returns the encoded call with its answers in place, or null when it fails. */
		int[] execute(int[] call);
	}

	/**
	 * The log of changes to the rule base.
	 */
	public static class RuleModifications {
		/** Whether changes are logged. */
		public boolean logModifications = false;
		/** The inverse of each logged change as an encoded query, oldest first. */
		public final PrimIntArrayList changeLog = new PrimIntArrayList();
	}

	/**
	 * The registered external actions.
	 */
	public static class ExternalActions {
		private final HashMap<String, ExternalAction> actions = new HashMap<String, ExternalAction>();

		/** Lets a handler (or null) answer the calls of a name; a and b are not read. */
		public void registerAction(String name, ExternalAction handler, int a, int b) {
			actions.put(name, handler);
		}
	}

	/** The log of changes. */
	public final RuleModifications rulemods = new RuleModifications();
	/** The external actions. */
	public final ExternalActions external = new ExternalActions();
	/** The queued calls, as encoded queries. */
	public final PrimIntArrayList externalCallQueue = new PrimIntArrayList();
	private final Prolog prolog;

	Builtins(Prolog prolog) {
		this.prolog = prolog;
	}

	/** assert/1: adds a clause at the end. */
	public boolean assert_1(Term clause) {
		return assertz_1(clause);
	}

	/** asserta/1: adds a clause at the front. */
	public boolean asserta_1(Term clause) {
		prolog.rulebase.assertA((Struct) clause.getTerm(), true, null, false);
		return changed("retract", clause);
	}

	/** assertz/1: adds a clause at the end. */
	public boolean assertz_1(Term clause) {
		prolog.rulebase.assertZ((Struct) clause.getTerm(), true, null, false);
		return changed("retract", clause);
	}

	/** retract/1: removes the first clause that unifies with the argument, and binds it. */
	public boolean retract_1(Term clause) throws NoSolutionException {
		SolveInfo info = engine.solve(new Struct("$retract", clause.getTerm()));
		if (!info.isSuccess())
			return false;
		Term removed = ((Struct) info.getSolution()).getArg(0);
		return changed("assertz", removed) && unify(clause, removed);
	}

	private boolean changed(String inverse, Term clause) {
		prolog.rulesModified = true;
		if (rulemods.logModifications)
			rulemods.changeLog.add(prolog.mp.encodeQuery(new Struct(inverse, clause), prolog.strStorage));
		return true;
	}

	/** external/1: hands the call to the action registered for its name and unifies it with the answer. */
	public boolean external_1(Term call) {
		ExternalAction action = external.actions.get(((Struct) call.getTerm()).getName());
		int[] answer = action == null ? null : action.execute(prolog.mp.encodeTerm(call, prolog.strStorage, false));
		return answer != null && unify(call, prolog.mp.decode(answer, 0));
	}

	/** queue/1: keeps a call until commit/0. */
	public boolean queue_1(Term call) {
		externalCallQueue.add(prolog.mp.encodeQuery(call, prolog.strStorage));
		return true;
	}

	/** undo/0: takes back the logged changes, newest first, and forgets the queued calls. */
	public boolean undo_0() {
		boolean logging = rulemods.logModifications;
		rulemods.logModifications = false;
		for (int i = rulemods.changeLog.pointer - 1; i >= 0; i--)
			engine.solve(prolog.mp.decodeQuery(rulemods.changeLog.arraydata[i]));
		rulemods.logModifications = logging;
		return forget();
	}

	/** commit/0: runs the queued calls and forgets them and the logged changes. */
	public boolean commit_0() {
		for (int i = 0; i < externalCallQueue.pointer; i++)
			engine.solve(prolog.mp.decodeQuery(externalCallQueue.arraydata[i]));
		return forget();
	}

	private boolean forget() {
		rulemods.changeLog.clear();
		externalCallQueue.clear();
		return true;
	}
}
