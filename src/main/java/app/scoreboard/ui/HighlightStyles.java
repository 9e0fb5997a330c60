package app.scoreboard.ui;

/**
 * CSS declarations put in the style attribute of each highlighted span.
 */
public class HighlightStyles 
{
    /**
     * Declarations are separated by semicolons, with none after the last.
     */
    String keywordStyle = "color:#7f0055;font-weight:bold";
    String stringStyle = "color:#2a00ff";
    String commentStyle = "color:#3f7f5f;font-style:italic";
    String methodStyle = "color:#000000;font-style:italic";
}
