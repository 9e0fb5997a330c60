package app.scoreboard.ui;

/**
 * The kinds of token the highlighter tells apart.
 */
enum TokenType{quoteType, leftRoundBracketType, spaceType, newLineType, dotType, leftAngleBracketType, rightAngleBracketType, ampersandType, percentType, commentType, keywordType, wordType, noType};
