package app.scoreboard.ui;

import java.util.List;

class Tokenizer {
	
	/**
	 * The delimiter that ended the last token, or null after the end was reached.
	 */
	protected String current=null;
	private String src;
	private int index=0;
	
	public static List<String> tokenize(String src, String[] delimiters) {
		
		return TokenList.split(src, delimiters);
	}

	
	public Tokenizer(String src) {
		
		this.src=src;
	}

	
	public boolean hasMoreTokens() {
		
		// False once a delimiter ends exactly at the end of src, so no empty final token follows.
		return index<src.length();
	}

	
	/**
	 * Returns the text up to the nearest delimiter and keeps that delimiter in current; at one
	 * position the first listed delimiter wins. A delimiter that starts with a letter, such as a
	 * keyword, matches only as a whole word. Without a delimiter the rest is returned and current
	 * is null.
	 */
	public String nextToken(String[] delimiters) {
		
		int start=index;
		// Positions form the outer loop, so the nearest delimiter wins over an earlier-listed one.
		for (int i=start; i<src.length(); i++) {
			for (String delimiter : delimiters) {
				// Example: "int" is not found inside "print" or "ints", but is found in "int(". An
				// empty delimiter throws at charAt(0).
				if (src.startsWith(delimiter, i) && (!Character.isLetter(delimiter.charAt(0))
						|| (!isWordChar(i-1) && !isWordChar(i+delimiter.length())))) {
					current=delimiter;
					index=i+delimiter.length();
					// Empty when two delimiters are adjacent or src starts with one.
					return src.substring(start, i);
				}
			}
		}
		current=null;
		index=src.length();
		return src.substring(start);
	}

	
	private boolean isWordChar(int i) {
		
		return i>=0 && i<src.length() && Character.isJavaIdentifierPart(src.charAt(i));
	}
}
