package app.scoreboard.ui;

/**
 * Tells words and keywords apart from other tokens.
 */
public class Lexicon 
{
    /**
     * A word is made only of characters that may appear in a Java identifier.
     */
    public boolean isWord(String token) 
    {
        // An empty token has no characters to fail the test, so it counts as a word.
        for(int i = 0; i < token.length(); i++) 
        {
            if(!Character.isJavaIdentifierPart(token.charAt(i))) 
            {
                return false;
            }
        }
        return true;
    }
    
    public boolean isKeyword(String token, String[] keywords) 
    {
        // An exact, case-sensitive match. A null entry in keywords throws NullPointerException.
        for(String keyword : keywords) 
        {
            if(keyword.equals(token)) 
            {
                return true;
            }
        }
        return false;
    }
}
