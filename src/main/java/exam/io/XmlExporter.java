/*
 * Writes questions as UTF-8 XML grouped into one section per entry of topics, then writes each
 * resource's bytes beside the output file. Each section carries the topic code and description and
 * holds one objective numbered 1 with the questions whose knowledge area equals that code and that
 * have options. Questions whose area is not a key of topics are not written. Text goes into CDATA
 * sections so its markup is kept as is.
 */
package exam.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class XmlExporter implements Exporter {

	@Override
	public void export(ArrayList<Question> questions, HashMap<String, byte[]> resources, HashMap<String, String> topics, String filePath) {
		try {
			// Prepended to every element name; empty here, so elements are unprefixed under the
			// default namespace.
			String prefix = "";
			FileOutputStream out = new FileOutputStream(filePath);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			bw.write("<" + prefix + "questions xmlns=\"http://www.quizbank.example/schema/quizbank/questionLoader\">" + "\r\n"); 
			
			// Topic order follows HashMap iteration, which is unspecified.
			for(String topicCode: topics.keySet()) {
				String topicDescription = topics.get(topicCode);
				bw.write("  <" + prefix + "section>\r\n");
			    bw.write("      <" + prefix + "description><![CDATA[" + topicCode + "]]></" + prefix + "description>\r\n");
			    bw.write("      <" + prefix + "objective number=\"1\">\r\n");
			    bw.write("          <" + prefix + "description><![CDATA[" + topicDescription + "]]></" + prefix + "description>\r\n");
			    
			    for(Question question: questions) {
			    	if(!topicCode.equals(question.getKnowledgeArea()) ) {
			    		continue;
			    	}
			    	ArrayList<String[]> opts = question.getOptions();
			    	if(opts == null || opts.size() == 0) {
			    		continue;
			    	}
			    	
			    	// Toughness and ID are written into attributes without escaping; a null
			    	// toughness is written as "null".
			    	bw.write("          <" + prefix + "question toughness=\"" + question.getToughness() + "\" providerQuestionId=\"" + question.getQuestionId() + "\">" + "\r\n");
					bw.write("              <" + prefix + "description><![CDATA[" + question.getQuestionText() + "]]></" + prefix + "description>\r\n");
					if(question.getImages() != null && question.getImages().size() > 0) {
						for(String imageName: question.getImages()) {
							bw.write("              <" + prefix + "figure>" + imageName + "</" + prefix + "figure>\r\n");
						}
					}
					if(question.getExhibit() != null && question.getExhibit().length() > 0) {
						bw.write("              <" + prefix + "code><![CDATA[" + question.getExhibit() + "]]></" + prefix + "code>\r\n");
					}
					if(opts != null && opts.size() > 0) {
						for(String[] opt: opts) {
							// The correct attribute copies the option's third entry.
							bw.write("              <" + prefix + "option correct=\"" + opt[2] + "\">\r\n");
							bw.write("                  <" + prefix + "description><![CDATA[" + opt[0] + "]]></" + prefix + "description>\r\n");
							// A null explanation is written as an empty one.
							bw.write("                  <" + prefix + "explanation><![CDATA[" + (opt[1] == null ? "" : opt[1]) + "]]></" + prefix + "explanation>\r\n");
							bw.write("              </" + prefix + "option>\r\n");
						}
					}
					
					// A null explanation yields an empty element with no CDATA section.
					bw.write("              <" + prefix + "explanation>" + (question.getExplanation() == null ? "" : ("<![CDATA[" + question.getExplanation() + "]]>")) + "</" + prefix + "explanation>\r\n");
					bw.write("          </" + prefix + "question>\r\n");
					
			    	
			    }
			    bw.write("      </" + prefix + "objective>\r\n");
			    bw.write("  </" + prefix + "section>\r\n");
			}
			
			bw.write("</" + prefix + "questions>");
			
			
			
			// The XML file is closed before resources are written, so a failure while writing an
			// image leaves it complete.
			bw.flush();
			bw.close();
			
			
			//write each resource next to the output file as a gif
			File parentFile = new File(filePath).getParentFile();
			
			for(String resourceName: resources.keySet()) {
				File resourceFile = new File(parentFile, resourceName + ".gif");
				FileOutputStream resourceOut = new FileOutputStream(resourceFile);
				resourceOut.write(resources.get(resourceName));
				resourceOut.flush();
				resourceOut.close();
			}
			
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
