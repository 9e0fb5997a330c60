package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Stand-in for the Windows look and feel's tabbed pane UI, which only Windows JDKs ship. It is
 * the plain basic tabbed pane UI, so that CloseableTabbedPaneUI2 builds and runs everywhere.
 */
public class WindowsTabbedPaneUI extends BasicTabbedPaneUI {
}
