package app.quiz;

import app.scoreboard.ui.ReportPanel;

/**
 * A viewer report panel.
 */
public abstract class BasePanel extends ReportPanel {
}
