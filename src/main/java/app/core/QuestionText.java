package app.core;

import java.util.ArrayList;

public class QuestionText {
	
	
	/**
	 * Splits on CR or LF, lowercases and trims each line, and drops blank lines, separators and
	 * common boilerplate phrases so that near-duplicate questions compare equal.
	 */
	public static ArrayList<String> splitQuestionLines(String qText){
		String[] qArr = qText.split("[\r\n]");
		ArrayList<String> retval = new ArrayList<String>(qArr.length);
		for(String s:qArr){
			s = s.trim().toLowerCase();
			if(s.length()<=0) continue; //Exclude empty lines.
			if(s.indexOf("which of the following")>=0) continue;
			if(s.indexOf("which of these statements")>=0) continue;
			if(s.equals("///")) continue; //Exclude separators between Q,O,E and such.
			if(s.indexOf("identify the")>=0) continue; //Exclude things that people add to many questions.
			if(s.indexOf("given")>=0) continue;
			retval.add(s);
		}
		
		return retval;
	}
	
	public static boolean sameQuestionLines(ArrayList<String> qlSet1, ArrayList<String> qlSet2){
    	if(qlSet1 == null || qlSet2 == null) return false;
    	if(qlSet1.size()!=qlSet2.size()) return false;
    	// Two empty lists never match, so questions made only of boilerplate are not treated as
    	// duplicates.
    	if(qlSet1.size()==0) return false; //Question text can not be just empty lines.
    	for(int i=0;i<qlSet1.size();i++){
    		if(!qlSet1.get(i).equals(qlSet2.get(i))){
    			return false;
    		}
    	}
    	return true;
    }
}
