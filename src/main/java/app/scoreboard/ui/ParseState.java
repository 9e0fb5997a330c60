/*
 * Names eight parser states, such as quote, comment, word and none.
 */
package app.scoreboard.ui;

enum ParseState{quoteState, spaceState, newLineState, dotState, commentState, wordState, leftRoundBracketState, noState};
