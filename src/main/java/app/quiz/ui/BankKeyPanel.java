/*
 * Builds a panel that names the site a question bank claims to come from, links to a public key
 * page on that site, and offers a five-row text area for pasting the key. The site and bank id are
 * read once from the bank's metadata in the constructor. main shows the panel in an OK/Cancel
 * dialog over a temporary bank file and prints whether it was confirmed.
 */
package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import app.scoreboard.ui.OkCancelDialog;
import app.scoreboard.ui.SwingStyle;
import quiz.model.BankManager;
import quiz.model.BankMetaData;

public class BankKeyPanel extends JPanel 
{
    BankManager bank;
    /**
     * Package-private, so code in this package can read the pasted text from it.
     */
    JTextArea keyField;
    
    public BankKeyPanel(BankManager bank, Image i) 
    {
        this.bank = bank;
        // Requires a non-null bank.
        BankMetaData bmd = (BankMetaData)bank.getBankMetaData().getValue();
        // The whole link is lowercased, the URL and bank id with it.
        String link = (bmd.getCompanyurl() + "/" + bmd.getBankid() + ".publickey.html").toLowerCase();
        if(!link.startsWith("htt")) 
        { link = "https://" + link; }
        
        JEditorPane why = SwingStyle.createEditorPane();
        why.setContentType("text/html");
        why.setEditable(false);
        // Not opaque, so the panel's own background shows behind the text.
        why.setOpaque(false);
        why.setText("<html><table width=550><tr><td><br><br><br><span style=\"font-size:9px;font-family:verdana\">This question bank is claimed to be provided by <span style='color:red'>" + bmd.getCompanyurl() + "</span>" +
                       "<br> However, you should authenticate this claim by downloading their public key from <a href='"+link+"'>"+link+"</a>" +
                       " and pasting it below. This needs to be done only once.</span></td></td></table></html>");
        
        keyField = SwingStyle.createTextArea();
        keyField.setRows(5); keyField.setColumns(65);
        setLayout(new BorderLayout());
        add(why, BorderLayout.NORTH);
        add(keyField, BorderLayout.CENTER);
        setPreferredSize(new Dimension(575, 192));
    }
        
    public static void main(String[] args) throws Exception
    {
        Image i = SwingStyle.loadImageAndWait("authwarning.jpg");
        JFrame foo = new JFrame();
        foo.setSize(400, 400);
        foo.setLocation(300, 300);
        foo.setVisible(true);
        foo.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The temporary file gives the bank a path and is deleted when the JVM exits.
        File bankFile = File.createTempFile("bankkey", ".ets");
        bankFile.deleteOnExit();
        BankKeyPanel p = new BankKeyPanel(new BankManager(bankFile.getPath(), true, null, 4, 31), i);
        boolean b = OkCancelDialog.showDialog(foo, p,
                                    "ETS Alert", null);
        System.out.println(b);
    }
}
