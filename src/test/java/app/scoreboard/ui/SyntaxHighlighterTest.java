/*
 * Tests SyntaxHighlighter.highlight, which turns Java source text into HTML. Keywords, names
 * followed by "(", string literals and // comments are wrapped in spans styled from
 * SyntaxHighlighter.styles, and <, > and & are escaped. The span and keyword helpers build
 * expected text from those same style fields.
 */
package app.scoreboard.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class SyntaxHighlighterTest {

	private static String span(String style, String text) {
		return "<span style='" + style + "'>" + text + "</span>";
	}

	private static String keyword(String text) {
		return span(SyntaxHighlighter.styles.keywordStyle, text);
	}

	@Test
	public void javaSourceBecomesStyledHtml() {
		// System and out stay plain, and only names directly before "(" get methodStyle; the
		// comment span keeps its leading space.
		String html = SyntaxHighlighter.highlight("public void run() {\n    System.out.println(\"hi\"); // done\n}");
		assertEquals(keyword("public") + " " + keyword("void") + " "
				+ span(SyntaxHighlighter.styles.methodStyle, "run") + "() {\n    System.out."
				+ span(SyntaxHighlighter.styles.methodStyle, "println") + "("
				+ span(SyntaxHighlighter.styles.stringStyle, "\"hi\"") + ");"
				+ span(SyntaxHighlighter.styles.commentStyle, " // done") + "\n}", html);
	}

	@Test
	public void keywordsAreStyledOnlyAsWholeWords() {
		assertEquals(keyword("if") + " (x) " + keyword("return") + "; " + keyword("finally") + " {}",
				SyntaxHighlighter.highlight("if (x) return; finally {}"));
		// pointer, format and newest contain int, for and new, yet stay unstyled because keywords
		// match whole words only.
		assertEquals("a = pointer + format + newest;",
				SyntaxHighlighter.highlight("a = pointer + format + newest;"));
	}

	@Test
	public void stringLiteralsRunToTheClosingQuote() {
		// Escaped quotes do not end the literal, and the "if" inside it is not styled as a
		// keyword.
		assertEquals("s = " + span(SyntaxHighlighter.styles.stringStyle, "\"say \\\"if\\\" now\"") + ";",
				SyntaxHighlighter.highlight("s = \"say \\\"if\\\" now\";"));
	}

	@Test
	public void lineCommentsAreStyledUpToTheNewline() {
		String comment = SyntaxHighlighter.styles.commentStyle;
		// A "<" inside a comment is escaped as well, and the span ends before the newline.
		assertEquals("x = 1;" + span(comment, " // if a &lt; b") + "\ny = 2;",
				SyntaxHighlighter.highlight("x = 1; // if a < b\ny = 2;"));
		// The comment span starts right after "(", so it takes the "..." before the slashes with
		// it.
		assertEquals("f(" + span(comment, "... // rest") + "\n)",
				SyntaxHighlighter.highlight("f(... // rest\n)"));
	}

	@Test
	public void htmlSpecialCharactersAreEscaped() {
		assertEquals("a &lt; b &amp;&amp; c &gt; d",
				SyntaxHighlighter.highlight("a < b && c > d"));
	}
}
