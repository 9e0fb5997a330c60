/*
 * Turns program text into HTML in which comments, string literals, keywords and names followed by
 * "(" are wrapped in styled spans, and <, > and & are escaped. render splits the source with
 * Tokenizer on the keywords array, then passes each token through processToken, a small state
 * machine that holds a pending word, string or comment in buffer and appends finished text to
 * output. Both builders only grow, so each instance renders once, which is why highlight makes a
 * new one per call.
 */
package app.scoreboard.ui;

public class SyntaxHighlighter 
{
    static final HighlightStyles styles = new HighlightStyles();
    static final Lexicon lexicon = new Lexicon();
    
    /**
     * The same array is both the list of split points given to Tokenizer and the set checked by
     * lexicon.isKeyword.
     */
    static final String[] keywords = new String[] {"\n", "... //", " //", "<", ">", "&", " ", ".", "(", ")", "{", "}", "[", "]", "\\\"", "\"", "+", "-", "*", "/", "@", "%%", "%", "#", "package", "import", "static", "final", "abstract", "synchronized", "transient", "default", "class", "interface", "@interface", "enum", "extends", "implements", "public", "private", "protected", "true", "false", "null", "instanceof", "void", "boolean", "int", "char", "long", "throws", "throw", "try", "catch", "finally", "new", "this", "super", "if", "else", "for", "while", "continue", "break", "return"};

    String source;
    StringBuilder output = new StringBuilder();
    StringBuilder buffer = new StringBuilder();
    /**
     * Records what the last tokens began (a word, string, comment, or a space, dot or "(" before a
     * possible name) and decides how the next token is handled.
     */
    ParseState state = ParseState.noState;
    static HtmlFormatter formatter = new HtmlFormatter();

    public SyntaxHighlighter(String source) 
    {
        this.source = source;
    }
    
    public static String highlight(String programText) 
    {
        return new SyntaxHighlighter(programText).render();
    }
    
    protected String render() 
    {
        for(String token : Tokenizer.tokenize(source, keywords)) 
        {
            processToken(token);
        }
        
        // A comment running to the end of the text with no final newline is styled here; a pending
        // unclosed string or word is appended plain.
        if(buffer.length() > 0) 
        {
            String tokenText = buffer.toString();
            if(state == ParseState.commentState) 
            {
                tokenText = wrapSpan(styles.commentStyle, tokenText);
            }
            output.append(tokenText);
        }
        
        return output.toString();
    }
    
    protected void processToken(String token) 
    {
        TokenType type = classify(token);
        String tokenText = escapeToken(token, type);
        // A newline styles a pending comment and then resets the state, so comments and strings
        // never span lines.
        if(type == TokenType.newLineType) 
        {
            if(state == ParseState.commentState) 
            {
                // The comment span goes back into buffer rather than output, so the bottom of this
                // method flushes it ahead of the newline.
                buffer.replace(0, buffer.length(), wrapSpan(styles.commentStyle, buffer.toString()));
            }
            state = ParseState.noState;
        }
        
        if(state == ParseState.wordState) 
        {
            // A buffered word followed at once by "(" is styled as a method name, so in " print("
            // the word print gets methodStyle.
            if(type == TokenType.leftRoundBracketType) 
            {
                output.append(wrapSpan(styles.methodStyle, buffer.toString()));
                output.append(tokenText);
                buffer.setLength(0);
                state = ParseState.leftRoundBracketState;
                return;
            }
            else 
            {
                state = ParseState.noState;
            }
        }
        else if(state == ParseState.quoteState) 
        {
            // Only a bare quote token ends the string; an escaped quote is its own token, which
            // classify never marks as a quote, so it is appended inside the string.
            if(type == TokenType.quoteType) 
            {
                buffer.append(tokenText);
                output.append(wrapSpan(styles.stringStyle, buffer.toString()));
                buffer.setLength(0);
                state = ParseState.noState;
                return;
            }
            else 
            {
                buffer.append(tokenText);
                return;
            }
        }
        else if(state == ParseState.spaceState || 
                state == ParseState.dotState || 
                state == ParseState.leftRoundBracketState)
        {
            // A word is buffered as a possible name only right after a space, dot or "(": in
            // "a.b(" the word b is buffered and then styled.
            if(type == TokenType.wordType) 
            {
                startToken(tokenText);
                state = ParseState.wordState;
                return;
            }
            else 
            {
                state = ParseState.noState;
            }
        }
        else if(state == ParseState.commentState) 
        {
            buffer.append(tokenText);
            return;
        }
        
        // From here the token starts afresh: a quote or comment marker opens a new buffer, a
        // space, dot, "(" or newline sets the state for the next token, and a keyword is styled at
        // once.
        state = ParseState.noState;
        if(type == TokenType.quoteType) 
        {
            startToken(tokenText);
            state = ParseState.quoteState;
            return;
        }
        else if(type == TokenType.commentType) 
        {
            startToken(tokenText);
            state = ParseState.commentState;
            return;
        }
        else if(type == TokenType.newLineType) 
        {
            state = ParseState.newLineState;
        }
        else if(type == TokenType.spaceType) 
        {
            state = ParseState.spaceState;
        }
        else if(type == TokenType.leftRoundBracketType) 
        {
            state = ParseState.leftRoundBracketState;
        }
        else if(type == TokenType.dotType) 
        {
            state = ParseState.dotState;
        }
        else if(type == TokenType.keywordType) 
        {
            tokenText = wrapSpan(styles.keywordStyle, tokenText);
        }
        
        // Flushes any pending word that was not followed by "(" as plain text ahead of the current
        // token.
        output.append(buffer);
        output.append(tokenText);
        buffer.setLength(0);
    }
    
    /**
     * Exact matches are checked first, a tab counting as a space; only the tokens " //", "... //"
     * and "..." open a comment, and lexicon decides words and keywords for the rest.
     */
    protected TokenType classify(String token) 
    {
        if(token.equals("\"")) 
        {
            return TokenType.quoteType;
        }
        else if(token.equals("(")) 
        {
            return TokenType.leftRoundBracketType;
        }
        else if(token.equals(" ")) 
        {
            return TokenType.spaceType;
        }
        else if(token.equals("\t")) 
        {
            return TokenType.spaceType;
        }
        else if(token.equals("\n")) 
        {
            return TokenType.newLineType;
        }
        else if(token.equals(".")) 
        {
            return TokenType.dotType;
        }
        else if(token.equals("<")) 
        {
            return TokenType.leftAngleBracketType;
        }
        else if(token.equals(">")) 
        {
            return TokenType.rightAngleBracketType;
        }
        else if(token.equals("&")) 
        {
            return TokenType.ampersandType;
        }
        else if(token.equals("%")) 
        {
            return TokenType.percentType;
        }
        else if(token.equals(" //")) 
        {
            return TokenType.commentType;
        }
        else if(token.equals("... //")) 
        {
            return TokenType.commentType;
        }
        else if(token.equals("...")) 
        {
            return TokenType.commentType;
        }
        else if(lexicon.isWord(token)) 
        {
            if(lexicon.isKeyword(token, keywords)) 
            {
                return TokenType.keywordType;
            }
            return TokenType.wordType;
        }
        else 
        {
            return TokenType.noType;
        }
    }
    
    protected void startToken(String token) 
    {
        // Emits whatever was pending before starting a new buffer with this token.
        output.append(buffer);
        buffer.setLength(0);
        buffer.append(token);
    }
    
    protected String wrapSpan(String style, String text) 
    {
        return formatter.format("<span style='%s'>%s</span>", style, text);
    }
    
    protected String escapeToken(String token, TokenType type) 
    {
        // Escaping happens before tokens are buffered, so strings and comments reach their spans
        // already escaped; quotes are left as they are.
        if(type == TokenType.leftAngleBracketType) 
        {
            return "&lt;";
        }
        else if(type == TokenType.rightAngleBracketType) 
        {
            return "&gt;";
        }
        else if(type == TokenType.ampersandType) 
        {
            return "&amp;";
        }
        return token;
    }
}
