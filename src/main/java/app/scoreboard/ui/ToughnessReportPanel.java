/*
 * Shows a read-only HTML table that counts items per section and toughness level for a
 * BankManager. The panel acts as an observer: update receives the bank as its argument, rebuilds
 * the page with buildReport and loads it into the editor pane. buildReport orders the columns by
 * level id and the rows by section name. Each cell comes from the bank's info matrix under the key
 * section id, underscore, level id, and each column total under underscore plus level id; a
 * missing key is shown as 0.
 */
package app.scoreboard.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import quiz.model.BankManager;
import quiz.model.Section;
import quiz.model.ToughnessLevel;

public class ToughnessReportPanel extends ReportPanel {
	String html;
	JEditorPane editor = SwingStyle.createEditorPane();
	/**
	 * Opens the page and two nested tables: the outer dark table, with cellpadding 1, draws a thin
	 * frame around the inner white one. buildReport closes all of them at the end.
	 */
	static String HEADER = "<html><head><style type='text/css'>" +
	".toughtitle{ font-family: Verdana; font-size: 10px; text-align: left; color: #006400; font-weight: bold;}" +
	".sectitle{ font-family: Verdana; font-size: 10px; text-align: left; color: black; font-weight: bold;}" +
	".regular{ font-family: Verdana; font-size: 10px; text-align: center; color: Gray; font-weight: bold;}" +
	".corner{ font-family: Verdana; font-size: 10px; text-align: center; color: maroon; font-weight: bold;}" +
	"</style></head>"+
	"<body bgcolor='#FFFFFF'>" +
	"<table border='0' cellspacing='0' cellpadding='1' bgcolor='#000066'><tr  bgcolor=\"#000066\"> <td bgcolor=\"#000066\">" +
	"<table width='100%' border='0' cellspacing='0' cellpadding='0' bgcolor='#FFFFFF'>";
	public ToughnessReportPanel(){
		setLayout(new BorderLayout());
		JScrollPane p = SwingStyle.createScrollPane(editor);
		add(p,BorderLayout.CENTER);
		p.setBorder(null);
	}
	/**
	 * arg must be the BankManager; anything else fails the cast.
	 */
	public void update(Observable obs, Object arg){
		BankManager bank = (BankManager)arg;
		html = buildReport(bank);
		editor.setEditable(false);
		editor.setContentType("text/html");
		editor.setText(html);
		
	}
	public String buildReport(BankManager bank)
	{
		// Toughness levels are keyed by Integer id, and the map's size sets the column count.
		HashMap toughnessLevelMap = (HashMap) bank.getToughnessLevels().get();
		int toughNum = toughnessLevelMap.size();
		HashMap sectionMap = (HashMap) bank.getSections().get(); 
		HashMap report = (HashMap) bank.getInfomatrix().get();

		// The natural order of the Integer ids gives the left-to-right column order.
		SortedSet sortedLevels = new TreeSet(toughnessLevelMap.keySet());
		// Sections are ordered by name, then by id, so two sections with the same name each get a
		// row.
		TreeSet<Section> sortedSectionMap = new TreeSet<Section>(new Comparator<Section>() {
			public int compare(Section s1, Section s2) {
				int c = s1.getName().compareTo(s2.getName());
				return c != 0 ? c : Integer.compare(s1.getId(), s2.getId());
			}
		});
		sortedSectionMap.addAll(sectionMap.values());
		ArrayList<Integer> sortedSections = new ArrayList<Integer>();
		
		for (Section section: sortedSectionMap) {
			sortedSections.add(section.getId());
		}		
		// -1 has no section and is shown as the " --- " row
		sortedSections.add(-1);		
		// build table
		StringBuffer table = new StringBuffer(HEADER);
		// The corner cell labels both axes: the level label with a right arrow and the section
		// label with a down arrow.
		table = table.append("<tr bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td class='corner'>" +  bank.getToughnessLabel() + " &#8594<br>" + bank.getSectionLabel() + " &#8595</td><td class='empty'></td>");
		
		int total, itsTotal;
		String toughname, sectionId;
		
//		 first row of table -- toughness levels
		Integer toughId;
		for (Object s_tough: sortedLevels) {
			toughId = (Integer) s_tough;
			ToughnessLevel tough = (ToughnessLevel) toughnessLevelMap.get(toughId);
			toughname = tough.getName();
			table=table.append("<td nowrap class='toughtitle'>" + toughname + "</td><td class='empty'>&nbsp;&nbsp;</td>");
		}
		// The colspan covers the cells after the leading spacer in a data row: name, spacer, two
		// per level and the total. With 3 levels this is 3*2+3 = 9.
		table=table.append("<td class='corner'>Total</td><td class='empty'>&nbsp;</td></tr><tr  bgcolor='#FFFFFF'><td class='empty'></td><td colspan="+(toughNum*2+3)+"><hr></td></tr>");
		
		
		// report values
		for (Integer storedsectionId: sortedSections) {
			
			// Null for -1 and for any id missing from the map; such rows are labelled " --- ".
			Section section = (Section) sectionMap.get(storedsectionId);
			sectionId = String.valueOf(storedsectionId);
			
			table=table.append("<tr bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td nowrap class='sectitle'>" + (section== null ? " --- " :section.getName()) + "<td class='empty'>&nbsp;&nbsp;</td>");
			
			total = 0;
			for (Object s_tough : sortedLevels) {
				
				toughId = (Integer) s_tough;
				// The cell key joins section id and level id with an underscore, for example
				// "12_3", or "-1_3" for the unsectioned row. The stored value must be an Integer.
				itsTotal = (Integer) (report.get(sectionId+"_"+toughId) == null ? 0 : report.get(sectionId+"_"+toughId));
				// The row total is summed here rather than read from the matrix.
				total+=itsTotal;
				table=table.append("<td class='regular'>"+ itsTotal + "</td><td class='empty'></td>");
			
			}
			table=table.append("<td class='regular'>" +  total + "</td></tr>");
		}
		
// 		last row of table -- report totals
		// display total per tough
		int total_subtotal = 0;
		table=table.append("<tr  bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td colspan=" + (toughNum*2+3)+"><hr></td></tr>");
		table=table.append("<tr bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td class='sectitle'>Total</td><td class='empty'>&nbsp;&nbsp;</td>");
		for (Object s_tough: sortedLevels) {
			
			toughId =  (Integer) s_tough;
			// Column totals are read from the keys "_" plus level id, not summed from the rows
			// above.
			itsTotal = (Integer) (report.get("_"+toughId) == null ? 0 : report.get("_"+toughId));
			table=table.append("<td class='regular'>"+ itsTotal + "</td><td class='empty'></td>");
			// The grand total is the sum of those stored column totals.
			total_subtotal+=itsTotal;
		}
		
		table=table.append("<td class='sectitle'>" + total_subtotal + "</td></tr>");
		table=table.append("</table></td></tr></table></body></html>");

		return table.toString();
	}


	/**
	 * Manual check: loads a bank from a fixed file, waits five seconds, then prints the generated
	 * HTML.
	 */
	public static void main(String[] args) throws Exception{
	BankManager bankAdaptor = new BankManager("C:\\temp\\scmad.ets",false, null, 2, 0);
	
	Thread.sleep(5000);
	ToughnessReportPanel r = new ToughnessReportPanel();
	String txt = r.buildReport(bankAdaptor);
	System.out.println(txt);

	}

}
