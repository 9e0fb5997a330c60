/*
 * A loader contract: parse questions from a file path and expose named binary resources.
 */
package exam.io;

import java.util.ArrayList;
import java.util.HashMap;

public interface QuestionSource {
	public ArrayList<Question> loadQuestions(String filePath) throws Exception;
	public HashMap<String, byte[]> getResources() throws Exception;
}
