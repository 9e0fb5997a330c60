package app.scoreboard.ui;

/**
 * Fills the two %s placeholders of an HTML pattern.
 */
public class HtmlFormatter 
{
    public String format(String pattern, String first, String second) 
    {
        // A literal percent sign in the pattern must be written %%.
        return String.format(pattern, first, second);
    }
}
