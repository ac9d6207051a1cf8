// Stand-in for the outside Prolog engine aplprolog, built on tuProlog.
package aplprolog.Parsing;

/**
 * Thrown when a text is no Prolog term or no organisation program.
 */
public class ParseException extends RuntimeException {

	/**
	 * @param message what could not be parsed
	 */
	public ParseException(String message) {
		super(message);
	}
}
