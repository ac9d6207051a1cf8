/*
 * Translates an organisation program text into encoded Prolog clauses. The constructor strips %
 * comments line by line, keeping any % inside a single-quoted atom, and joins the lines again.
 * parseOOPLConfiguration scans that text once. It switches section when a known header is followed
 * by a colon, and it ends an item at a full stop followed by whitespace or the end of the text.
 * translate rewrites each item according to its section, and parseFact encodes it into pti.rules,
 * in program order. oti records whether any counts-as rule mentions viol_bot.
 */
package oopl.parsing;

import aplprolog.Parsing.ParseException;
import aplprolog.Parsing.PrologParser;
import aplprolog.datastructures.PrimIntArrayList;
import aplprolog.datastructures.StringStorage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The parser of organisation programs: sections Facts, Effects, Counts_as, Sanctions and Norms, each a
 * header and items ending with a full stop (% starts a comment). Items become the clauses fact,
 * effect(Action, Pre, Post), counts_as(Pre, Post), sanction(Pre, Post) and norm(Condition, Goal, Deadline, Violation).
 */
public class IntOOPL {
	private static final List<String>	SECTIONS	= Arrays.asList("Facts", "Effects", "Counts_as", "Sanctions", "Norms");
	/**
	 * Group 1 is the precondition, group 2 the action and group 3 the postcondition. The first two
	 * groups are lazy, so the first closing brace ends the precondition; the last group is greedy
	 * and runs to the final brace. For example, "{a} act {b}" gives "a", " act " and "b".
	 */
	private static final Pattern		EFFECT		= Pattern.compile("\\{(.*?)\\}(.*?)\\{(.*)\\}", Pattern.DOTALL);

	/** The translation of the program into Prolog. */
	public final PrologTranslation		pti			= new PrologTranslation();
	/** What the translation found out about the organisation. */
	public final OrganisationInfo		oti			= new OrganisationInfo();

	private final String				program;

	/**
	 * The clauses of a translated program.
	 */
	public static class PrologTranslation {
		/** The encoded clauses, in the order of the program. */
		public final PrimIntArrayList rules = new PrimIntArrayList();
	}

	/**
	 * What a translated program tells about its organisation.
	 */
	public static class OrganisationInfo {
		/** Whether a counts-as rule may assert viol_bot, so that an event may have to be undone. */
		public boolean possiblyRegimented = false;
	}

	/**
	 * Reads a program.
	 */
	public IntOOPL(Reader reader) {
		// Keeps the longest prefix made of non-% non-quote characters and whole quoted atoms, and
		// drops everything from the first % outside quotes. For example, "fine(franz, 0). % start"
		// becomes "fine(franz, 0). ", while 'a%b' stays whole.
		program = new BufferedReader(reader).lines().map(line -> line.replaceAll("^((?:[^%']|'[^']*')*)%.*", "$1"))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Reads a program.
	 */
	public IntOOPL(InputStream in) {
		this(new InputStreamReader(in));
	}

	/**
	 * Translates the whole program into <code>pti.rules</code> and <code>oti</code>; a wrong item is named
	 * in the ParseException. The type (DOOPL, OOPL or COMBI) does not change the translation.
	 */
	public void parseOOPLConfiguration(StringStorage storage, String type) throws ParseException {
		String section = null;
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < program.length(); i++) {
			char c = program.charAt(i);
			// A colon starts a section only outside quotes and only when the text gathered since
			// the last item is exactly a section name. A colon inside 'localhost:6791' or in any
			// other item is kept as part of the item.
			if (!quoted && c == ':' && SECTIONS.contains(item.toString().trim())) {
				section = item.toString().trim();
				item.setLength(0);
			} else if (!quoted && c == '.' && (i + 1 == program.length() || Character.isWhitespace(program.charAt(i + 1)))) {
				// Items that come before any header reach translate with section null and are
				// refused there.
				pti.rules.add(parseFact(translate(section, item.toString().trim()), storage));
				item.setLength(0);
			} else {
				// Each apostrophe flips the quoted state and is still kept in the item, so the
				// quotes reach the Prolog parser.
				quoted ^= c == '\'';
				item.append(c);
			}
		}
		// Text left after the last full stop is refused instead of being dropped without notice.
		if (!item.toString().trim().isEmpty())
			throw new ParseException("Item without full stop: " + item.toString().trim());
	}

	private String translate(String section, String item) throws ParseException {
		// Splits at the first "=>" only, so a later "=>" stays in the right-hand side.
		String[] rule = item.split("=>", 2);
		Matcher effect = EFFECT.matcher(item);
		if ("Facts".equals(section))
			return item;
		// An Effects item that does not match the brace pattern falls through to the refusal at
		// the end.
		if ("Effects".equals(section) && effect.matches())
			return "effect((" + effect.group(2) + "), (" + effect.group(1) + "), (" + effect.group(3) + "))";
		// "C => obligation(G, D, V)" becomes "norm((C), G, D, V)": the text after "obligation("
		// supplies the remaining arguments and the closing parenthesis.
		if ("Norms".equals(section) && rule.length == 2 && rule[1].trim().startsWith("obligation("))
			return "norm((" + rule[0] + "), " + rule[1].trim().substring("obligation(".length());
		if (rule.length == 2 && ("Counts_as".equals(section) || "Sanctions".equals(section))) {
			// A plain text search, so any mention of viol_bot on the right-hand side of a
			// Counts_as rule sets the flag, which then stays set.
			oti.possiblyRegimented |= section.equals("Counts_as") && rule[1].contains("viol_bot");
			return (section.equals("Counts_as") ? "counts_as((" : "sanction((") + rule[0] + "), (" + rule[1] + "))";
		}
		// Catches every other case, e.g. the Sanctions item "fine(franz, 0) fine(franz, 10)",
		// which has no "=>".
		throw new ParseException("Not an item of section " + section + ": " + item);
	}

	/**
	 * Parses a fact, with or without its final full stop, followed by its variable part, its end and 1.
	 */
	public int[] parseFact(String text, StringStorage storage) throws ParseException {
		// A new parser is made on each call, but it shares the given storage, so ids stay
		// consistent with the engine that uses that storage.
		return new PrologParser(storage).parseFact(text, storage, true);
	}
}
