/*
 * A label showing a picker icon that opens a color chooser when clicked. A right click sets the
 * foreground color and any other button sets the background color. The choice goes into a static
 * field of QuestionView, shared by all instances, then the owning view is asked to refresh that
 * side. The press, release, enter and exit handlers do nothing.
 */
package app.quiz.ui;

import app.scoreboard.ui.SwingStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ColorPickerLabel extends JLabel implements MouseListener {
    QuestionView owner;

    Point lastPoint;
    Dimension preferredSize;
    Icon colorPickerIcon = SwingStyle.loadImageIcon("colorpicker.png");

    public ColorPickerLabel(QuestionView owner) {
        this.owner = owner;
        setIcon(colorPickerIcon);
        setToolTipText("<html>Click to change background color.<br>Right click to change foreground color.<br>Run with -Dbgcolor=RRGGBB -Dtextcolor=RRGGBB -Dexplcolor=RRGGBB to change permanently.<br>For dark theme, try -Dbgcolor=006633 -Dtextcolor=ffffff -Dexplcolor=00ffff </html>");
        addMouseListener(this);
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A label built with a null owner ignores clicks, since the dialog needs a parent view and
        // a refresh target.
        if (owner == null) return;
        if (SwingUtilities.isRightMouseButton(e)) {
            // showDialog returns null when the chooser is cancelled, so the current color is kept
            // and nothing is refreshed.
            Color c = JColorChooser.showDialog(owner, "Choose foreground color", Color.WHITE);
            if (c != null) {
                QuestionView.foregroundColor = c;
                // getRGB includes the alpha byte, so an opaque color prints as eight hex digits,
                // for example ff006633.
                System.out.println("TextColor is now :" + Integer.toHexString(c.getRGB()));
                owner.refreshForeground();
            }
        } else {
            Color c = JColorChooser.showDialog(owner, "Choose background color", Color.BLACK);
            if (c != null) {
                QuestionView.backgroundColor = c;
                System.out.println("BGColor is now :" + Integer.toHexString(c.getRGB()));
                owner.refreshBackground();
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
