/*
 * For each topic key in knowledgeAreaMap, writes a series of HTML set pages of up to 50 questions
 * each, then an index page that links every set by topic. createSetWriter opens each page, writes
 * its head and heading, and records the file name in filesByTopic. The index pass later reads
 * those names back, so all sets must be written before the index. Only the map's keys are used,
 * compared exactly with each question's knowledge area.
 */
package exam.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetHtmlExporter implements Exporter {

	private String outputDir = "c:\\works\\CivilJudgeExam\\CJQuestHtmlQuestions\\";
	/**
	 * Maps each topic to its set file names in creation order. Nothing here clears it, so repeated
	 * export calls on one instance append more names.
	 */
	private HashMap<String, ArrayList<String>> filesByTopic = new HashMap<String, ArrayList<String>>();
	
	int count =0;
	/**
	 * Spaces become underscores only in the file name; the title and heading keep the topic as
	 * given. Topic "Civil Law", set 2, gives dev_CJQCore_Civil_Law_set2.html. The caller must
	 * close the returned writer.
	 */
	private BufferedWriter  createSetWriter(String area, int setNumber) throws Exception {
		String areaPart = area.replace(' ', '_');
		String filePath = outputDir + "dev_CJQCore_" + areaPart + "_set" + setNumber + ".html";
		ArrayList<String> files = filesByTopic.get(area);
		if (files == null) {
			files = new ArrayList<String>();
			filesByTopic.put(area, files);
		}
		files.add("dev_CJQCore_" + areaPart + "_set" + setNumber + ".html");
		
		FileOutputStream fout = new FileOutputStream(filePath);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout));
		bw.write("<html lang=\"en-us\">\r\n");
		bw.write("<head>\r\n");
		bw.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\r\n");
		bw.write("<title>Dev's CJQuest Core - Objective Questions on " + area + " - Set " + setNumber + "</title>\r\n");
		bw.write("</head>\r\n");
		bw.write("<body style=\"background-image: url(watermark.jpg);\">\r\n");
		bw.write("<h3>Dev's CJQuest Core - Objective Questions on " + area + " - Set " + setNumber + "</h3>\r\n");
		return bw;
		
	}
	
	@Override
	public void export(ArrayList<Question> quests, HashMap<String, byte[]> resources,
			HashMap<String, String> knowledgeAreaMap, String outputFileName) {
		try {
			
			for (Map.Entry<String, String> entry : knowledgeAreaMap.entrySet()) {
				int setNum = 0;
				// A first page is opened before any match is checked, so every topic gets at least
				// one set file, even one with no questions. That also means the index lookup of
				// filesByTopic finds a list for every key.
				BufferedWriter bw = createSetWriter(entry.getKey(), ++setNum);
				String area = entry.getKey();
				int i = 0;
				for (Question quest : quests) {
					if (!area.equals(quest.getKnowledgeArea())) {
						continue;
					}
					if (quest.getOptions() == null) {
						continue;
					}
					// i is not reset between sets, so the second set of a topic starts at "Q. No.
					// 51".
					bw.write("<br><b>Q. No. " + (i+1) + "</b><br>\r\n");
					bw.write("<b>"+quest.getQuestionText()+"</b><br>\r\n");
					char ch = 'a';
					char aChar = '-';
					ArrayList<String[]> options = quest.getOptions();
					if (options != null && options.size() > 0) {
						for (String[] option : options) {
							bw.write("("+ ch + ") " + option[0] + "<br>");
							if ("true".equals(option[2])) {
								aChar = ch;
							}
							ch++;
						}
					}
					// The answer is written in white so it shows only when selected; "-" when no
					// option is correct. With several correct options, only the last one's letter
					// is shown.
					bw.write("<br><b>Select this line to see correct answer  : <font color=\"white\">"+aChar+"</font></b>\r\n");
					bw.write("<br><br><hr>\r\n");
					i++;
					// After every 50th written question the page is closed and the next set
					// opened. With exactly 100 questions, set 3 is created and holds no questions.
					if ((i % 50)==0) {
						bw.write("</body>");
						bw.write("</html>");
						bw.flush();
						bw.close();
						bw = createSetWriter(area, ++setNum);
					}					
				}
				bw.flush();
				bw.close();
			}
			
			
			//create topic wise index
			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDir + "index.html")));			
			bw.write("<html lang=\"en-us\">\r\n");
			bw.write("<head>\r\n");
			bw.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\r\n");
			bw.write("<title>Dev's CJQuest Core - Objective Questions for Civil Judge Exams</title>\r\n");
			bw.write("</head>\r\n");
			bw.write("<body style=\"background-image: url(watermark.jpg);\">\r\n");
			bw.write("<center><h3>Dev's CJQuest Core - Objective Questions on Core Topics for Civil Judge Exams</h3></center>\r\n");
			// Counts every question passed in, including those with null options or a topic that
			// is not a map key.
			bw.write("<center><h4>Total Questions : " + quests.size() +"</h4></center>\r\n");
			bw.write("<ol>");
			for (Map.Entry<String, String> entry : knowledgeAreaMap.entrySet()) {

				bw.write("<li><h3>" + entry.getKey() + "</h3>\r\n");
				ArrayList<String> files = filesByTopic.get(entry.getKey());
				bw.write("<ol>");
				int i = 1;
				for (String string : files) {
					// Labels number the sets from 1 in the order createSetWriter recorded them.
					bw.write("<li><a href=\"/cjexampapers/" + string + "\">" + entry.getKey() +" Set " + i  + "</a></li>\r\n");
					i++;
				}
				bw.write("</ol></li>\r\n");
				
			}
			bw.write("</ol>");
			bw.write("</body>");
			bw.write("</html>");
			bw.flush();
			bw.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
}
