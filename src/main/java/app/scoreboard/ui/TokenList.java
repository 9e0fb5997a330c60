/*
 * Splits a string on the given delimiters using the inherited nextToken and current. Each
 * non-empty piece is added, followed by whatever current holds after that call. Collection stops
 * when current is null or any exception occurs, and the tokens gathered so far are returned.
 */
package app.scoreboard.ui;

import java.util.ArrayList;
import java.util.List;

class TokenList extends Tokenizer {
	
	protected int tokenCount=0;
	protected int position=0;
	protected List<String> tokens=null;
	protected String delimiters[];
	
	public static List<String> split(String src, String... delimiters) {
		
		TokenList tks=new TokenList(src, delimiters);
		return tks.collect();
	}

	
	public TokenList(String src,String... delimiters) {
	
	   super(src);
	   
	   this.delimiters=delimiters;

	}

		
	public  List<String> collect() {
		
		tokens=new ArrayList<String>();

		try {
			while(hasMoreTokens()) {
			   String token=nextToken(delimiters);

			   // Empty pieces, such as those between two adjacent delimiters, are skipped.
			   if (token!=null && token.length()>0) {
				   tokens.add(token); 
			   }

			   if (current==null) {
				   break;
			   }				   
			   
			   tokens.add(current);
			}
		} catch (Exception e) {
			
		}

		return tokens;
	}

	
}
