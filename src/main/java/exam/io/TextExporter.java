/*
 * Writes questions to a plain-text file in the platform default charset: each question's ID, its
 * text, an "Options:" block with each option's text followed by its explanation when present, its
 * explanation, and a dashed separator. Correctness is not marked and HTML is written as is.
 */
package exam.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class TextExporter implements Exporter {

	@Override
	public void export(ArrayList<Question> questions, HashMap<String, byte[]> resources, HashMap<String, String> topics, String filePath) {
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
			for(Question question: questions) {
				bw.write(question.getQuestionId() + ": \r\n");
				
				
				bw.write(question.getQuestionText() + "\r\n");
				
				bw.write("Options:\r\n");
				ArrayList<String[]> opts = question.getOptions();
				if(opts != null && opts.size() > 0) {
					for(String[] opt: opts) {
						bw.write(opt[0] + "\r\n");
						// A null explanation writes nothing, not an empty line.
						bw.write((opt[1] == null ? "" : (opt[1] + "\r\n")));
					}
				}
							
				if(question.getExplanation() != null && question.getExplanation().length() > 0) {
					bw.write("Explanation:\r\n");
					bw.write(question.getExplanation() + "\r\n");
				}
				
				bw.write("\r\n-----------------\r\n\r\n");
				
			}
			
			bw.flush();
			bw.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
