package app.scoreboard.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A "Print" link that prints its owner on one page: the component given to the constructor, or
 * the dialog given by setDialog. Attached to a component, it pops up there on a right click.
 */
public class AnswerPanel extends JPanel {

    Component owner;
    JButton printButton = SwingStyle.createLinkButton("Print");
    /**
     * The popup holds this panel itself once attachTo is called.
     */
    JPopupMenu popup = new JPopupMenu();

    public AnswerPanel(Component owner) {
        this.owner = owner;
        setOpaque(false);
        add(printButton);
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The popup is hidden first, so it does not stay open over the print dialog.
                popup.setVisible(false);
                printOwner();
            }
        });
    }

    public void setDialog(JDialog dialog) {
        owner = dialog;
    }

    public void attachTo(JComponent comp) {
        // Adding the panel to the popup removes it from any other parent, since a Swing component
        // has only one.
        popup.add(this);
        comp.setComponentPopupMenu(popup);
    }

    private void printOwner() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            public int print(Graphics g, PageFormat pf, int page) {
                // Only page 0 exists, so the owner is always printed on a single page.
                if (page > 0) {
                    return NO_SUCH_PAGE;
                }
                // Scaled down to the page when the owner is bigger, never up.
                Graphics2D g2 = (Graphics2D) g;
                // Moves the origin inside the page margins.
                g2.translate(pf.getImageableX(), pf.getImageableY());
                // Example: an owner 1000 px wide on a 500-point imageable width gives scale 0.5.
                // Any owner that fits keeps scale 1.
                double scale = Math.min(1, Math.min(pf.getImageableWidth() / owner.getWidth(),
                        pf.getImageableHeight() / owner.getHeight()));
                g2.scale(scale, scale);
                // printAll paints the owner together with all of its children.
                owner.printAll(g2);
                return PAGE_EXISTS;
            }
        });
        // A cancelled print dialog returns false and nothing is printed.
        if (job.printDialog()) {
            try {
                job.print();
            }
            catch (PrinterException e) {
                // A printing failure is reported in a dialog over the owner.
                JOptionPane.showMessageDialog(owner, "Unable to print : " + e.getMessage(), "Alert",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
