// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.prolog;

/**
 * Holds the last solution that the engine found.
 */
public class IntHarvester {
	/** The solved query as text. */
	public String text;
}
