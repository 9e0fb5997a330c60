import exam.io.CsvExporter;
import exam.io.DumpTextLoader;
import exam.io.Question;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the questions of a dump text file ("Question #:", options "A." to "G.", "Answer:") and
 * writes them as CSV with the correct options marked.
 */
public class LoadAndExport {

	/**
	 * args[0] is the dump text to read and args[1] the CSV file to write; fewer than two arguments
	 * throws before anything is read.
	 */
	public static void main(String[] args) throws Exception {
		DumpTextLoader loader = new DumpTextLoader();
		ArrayList<Question> questions = loader.loadQuestions(args[0]);
		new CsvExporter().export(questions, loader.getResources(), new HashMap<String, String>(), args[1]);
		System.out.println(questions.size() + " questions written to " + args[1]);
	}
}
