package exam.io;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes a question list to a file; resources map names to bytes, topics map knowledge-area codes
 * to descriptions. A failure reaches the caller as a RuntimeException.
 */
public interface Exporter {

	public void export(ArrayList<Question> questions, HashMap<String, byte[]> resources, HashMap<String, String> topics, String file);
	
}
