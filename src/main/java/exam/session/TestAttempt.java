/*
 * Keeps one user's attempt at a test: the ordered question ids, the user's responses, marks,
 * option orders and timer counters, plus per-question correctness and a score once evaluate() has
 * run. The constructor takes the time budget and pass mark from a test environment. allqmap,
 * testenv and leitner are transient, so allqmap must be assigned again after deserialization
 * before navigation, evaluation or reports. The Navigator methods move the currentquestion cursor
 * over qids and look each id up in allqmap. evaluate() fills ansmap, which isAnsweredRight and the
 * section reports then read. Most accessors synchronize on the instance.
 */
package exam.session;

import app.scoreboard.ui.Navigator;
import quiz.model.BankManager;
import quiz.model.Choice2;
import quiz.model.McqPart;
import quiz.model.Question2;
import quiz.model.ScqPart;
import quiz.model.Section;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TestAttempt implements Navigator, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private volatile String name;

	private volatile String envname;//The test environment that this test attempt is based on.
	private volatile String crtname;//Test criteria name
	boolean shownoc;
	private volatile boolean finished;
	volatile boolean passed;
	
	/**
	 * totalsecs is the number of seconds per question times the number of questions, e.g. 60 × 20
	 * = 1200. secondsremaining starts at 0, since the constructor does not set it.
	 */
	private volatile int totalsecs;
	private volatile int secondsremaining;
	private volatile int secondstaken;
	private volatile int noattempted;
	/**
	 * score is a whole-number percentage written by evaluate(). The noattempted field is written
	 * there too, but getNoattempted() recounts from urmap instead of reading it.
	 */
	private volatile int score;
	private volatile int nocorrect;
	private volatile double passpercent;

	private volatile String []qids;

	private volatile Date starttime;
	private volatile Date finishtime;
	private volatile int currentquestion;

	/**
	 * Values are whatever response object the question type uses. A boolean[][] grid gets special
	 * counting in getNoattempted().
	 */
	private volatile HashMap<String, Object> urmap = new HashMap<String, Object>();//qid ==> user response
	private volatile HashMap<String, Boolean> markmap = new HashMap<String, Boolean>();//qid ==> boolean(yes or no)
	private volatile HashMap<String, Boolean> ansmap = new HashMap<String, Boolean>(); /*qid ==> boolean(answered right. yes/no)*/ 
	private volatile Date creationDate = new Date();

	/**
	 * Every navigation, evaluation and report method reads this map, so it must hold a Question2
	 * for each id in qids.
	 */
	public transient volatile HashMap<String, Question2> allqmap;
	private transient volatile boolean leitner;
	private transient volatile TestEnvironment testenv;
	/**
	 * The stored order is passed to Question2.evaluate and getAnswerStatus so that a response
	 * given against shuffled options can be checked.
	 */
	private volatile HashMap<String, Integer[]> optionordermap = new HashMap<String, Integer[]>(); //qid ==> order in which the options are shown
	
	/**
	 * testenv must be non-null, while crt may be null and then gives an empty crtname. starttime
	 * and secondsremaining are left for the caller to set.
	 */
	public TestAttempt(String name, TestEnvironment testenv, TestCriteria crt, String []qids){
		this.name=name;
		this.crtname=crt==null?"":crt.getName();		
		this.envname=testenv.getName();
		this.testenv=testenv;
		this.shownoc=testenv.isShownoc();
				
		this.qids=qids;
		this.totalsecs=testenv.getSecsperq()*qids.length;
		this.passpercent=testenv.getPasspercent();
	}
	/**
	 * Leaves qids null. getCount, getTotalnoq, getNoattempted and evaluate check for this and
	 * return 0 or an empty list.
	 */
	public TestAttempt(){		

	}	
	synchronized public boolean isShownoc() {
		return shownoc;
	}
	synchronized public void setShownoc(boolean shownoc) {
		this.shownoc = shownoc;
	}
	synchronized public boolean isFinished() {
		return finished;
	}
	synchronized public Object getUserresponse(String qid) {
		return urmap.get(qid);
	}
	synchronized public boolean isMarked(String qid) {
		// An unmarked qid gives null, and null + "" is the string "null", which fails the
		// comparison and reads as false.
		return "true".equals(markmap.get(qid)+"");
	}
	synchronized public boolean isAnsweredRight(String qid){//This will be available only if the test has been evaluated. 
		return "true".equals(ansmap.get(qid)+"");
	}
	synchronized public void setMarked(String qid, boolean marked) {
		markmap.put(qid, marked);
	}
	synchronized public  String getName() {
		return name;
	}
	synchronized public  void setName(String name) {
		this.name = name;
	}
	/**
	 * For example, a finished attempt that passed with score 75 and 15 of 20 right reads "Passed -
	 * 75% 15/20". A null starttime means the attempt has not begun.
	 */
	synchronized public String getStatusString(){
		String statusstr=null;
		if(finished)
			statusstr=(passed?"Passed - ":"Failed - ")+score+"% "+nocorrect+"/"+getTotalnoq();
		else{
			if(starttime==null)
				statusstr="Not yet started";
			else
				statusstr="Incomplete. Attempted : "+getNoattempted()+"/"+getTotalnoq()+" Time Remaining : "+getSecondsremaining();
		}
		return statusstr;
	}

	synchronized public String getEnvname() {
		return envname;
	}

	synchronized public void setEnvname(String envname) {
		this.envname = envname;
	}

	synchronized public String getCrtname() {
		return crtname;
	}

	synchronized public void setCrtname(String crtname) {
		this.crtname = crtname;
	}

	//Following are navigation related methods
	@Override
	synchronized public Object getNext() {
		// With 5 qids and the cursor at 4, 5 <= 5 returns null and leaves the cursor where it is.
		// Otherwise the pre-increment moves the cursor before the lookup.
		if(qids.length<=currentquestion+1) 
			return null;
		return allqmap.get(qids[++currentquestion]);
	}
	@Override
	synchronized public Object getPrevious() {
		// Stops at index 0. Otherwise the pre-decrement moves the cursor back before the lookup.
		if(currentquestion==0) 
			return null;
		return allqmap.get(qids[--currentquestion]);
	}

	@Override
	synchronized public boolean hasNext() {
		return qids.length>currentquestion+1;
	}

	@Override
	synchronized public boolean hasPrevious() {
		return currentquestion!=0; 
	}

	@Override
	synchronized public Object get(int i) {
		// Checks only the upper bound and does not move the cursor.
		if(qids.length<=i)
			return null;
		return allqmap.get(qids[i]);
	}

	/**
	 * No range check is made here. getCurrentObject and getCurrentQid index qids with this value
	 * directly.
	 */
	synchronized public void setCurrentquestion(int currentquestion) {
		this.currentquestion = currentquestion;
	}

	@Override
	synchronized public int getIndex(Object question) {
		// The argument must be a Question2. The search is linear over qids by qid, and -1 means
		// the question is not in this attempt.
		String qid=((Question2)question).getQid();
		for (int i = 0; i < qids.length; i++){
			if(qid.equals(qids[i]))
				return i;
		}
		return -1;
	}
	@Override
	synchronized public int getCount() {
		if(qids==null)
			return 0;
		return qids.length;
	}
	@Override
	synchronized public Object getCurrentObject() {
		return allqmap.get(qids[currentquestion]);
	}
	synchronized public String getCurrentQid(){
		return qids[currentquestion];
	}
	@Override
	synchronized public int getCurrentIndex() {
		return currentquestion;
	}
	synchronized public int getSecondsremaining() {
		return secondsremaining;
	}
	synchronized public void setSecondsremaining(int secondsremaining) {
		this.secondsremaining = secondsremaining;
	}
	synchronized public int decrementSecondsremaining(){
		return --secondsremaining;
	}

	synchronized public Date getStarttime() {
		return starttime;
	}

	synchronized public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}
	synchronized public int getCurrentquestion() {
		return currentquestion;
	}

	synchronized public String[] getQids() {
		return qids;
	}
	synchronized public void setQids(String []qids) {
		this.qids=qids;
	}
	synchronized public HashMap<String, Object> getUrmap() {
		return urmap;
	}
	
	synchronized public void setUrmap(HashMap<String, Object> urmap) {
		this.urmap = urmap;
	}
	synchronized public int getNoattempted() {
		if(qids==null)
			return 0;
		int noattempted=0;
		for(String qid:qids){
			Object ur=urmap.get(qid);
			//ur may be an object or it may be a boolean[][]
			if(ur!=null){
				// In a grid response, a row counts as answered when its first cell is true. The
				// question counts only if at least one row is answered.
				if((ur instanceof boolean[][])){
					boolean [][]rar=(boolean[][])ur;
					int noofr=0;
					for(boolean[] rarrow:rar){//Count the rows that have been answered
						if(rarrow[0])
							noofr++;
					}
					if(noofr>0)//For this question to qualify for noattempted one or more rows must have been answered
						noattempted++;
				}
				else
					noattempted++;
			}
		}
		return noattempted;
	}
	synchronized public void setNoattempted(int noattempted) {
		this.noattempted = noattempted;
	}
	synchronized public int getSecondstaken() {
		return secondstaken;
	}
	synchronized public void setSecondstaken(int secondstaken) {
		this.secondstaken = secondstaken;
	}
	synchronized public int getTotalsecs() {
		return totalsecs;
	}
	synchronized public void setTotalsecs(int totalsecs) {
		this.totalsecs = totalsecs;
	}
	synchronized public Date getFinishtime() {
		return finishtime;
	}
	synchronized public void setFinishtime(Date finishtime) {
		this.finishtime = finishtime;
	}
	synchronized public boolean isPassed() {
		return passed;
	}
	synchronized public void setPassed(boolean passed) {
		this.passed = passed;
	}
	synchronized public int getScore() {
		return score;
	}
	synchronized public void setScore(int score) {
		this.score = score;
	}
	synchronized public int getNocorrect() {
		return nocorrect;
	}
	synchronized public void setNocorrect(int nocorrect) {
		this.nocorrect = nocorrect;
	}
	synchronized public int getTotalnoq() {
		return qids==null?0:qids.length;
	}
	//Fills up nocorrect, noattempted, score, secondstaken, passed, finished and ansmap. Returns the qids answered wrongly.
	synchronized public ArrayList<String> evaluate(){
		ArrayList<String> wrongqidlist=new ArrayList<String>();//Qids answered wrongly
		if(qids==null)
			return wrongqidlist;
		finished=true;
		nocorrect =0;
		noattempted=0;
		// Time taken is derived from what is left on the clock, e.g. 1200 - 300 = 900 seconds.
		secondstaken=totalsecs-secondsremaining;
		for(String qid: qids){
			Object ur=urmap.get(qid);
			Question2 q=allqmap.get(qid);
			// A missing response, or one the question type says is not an answer, counts as
			// unattempted and wrong but is not added to the returned list.
			if(ur==null || (q!=null && !Question2.isAnswered(q.getSpecificPart(), ur)))
				ansmap.put(qid, false);
			else{
				noattempted++;
				if(q!=null){
					Integer []order=getOptionorder(q.getQid());
					boolean er=Question2.evaluate(q.getSpecificPart(), ur, order);
					ansmap.put(qid, er);
					if (er) {
						nocorrect ++;
					}else{
						wrongqidlist.add(q.getQid());
					}
				}						
				else{
					// A response whose question is absent from allqmap counts as attempted and
					// wrong but is not listed as wrong.
					ansmap.put(qid, false);
				}
			}
		}
		// Rounded to the nearest percent, e.g. 7 of 9 gives 77.78, which becomes 78. With zero
		// questions the previous score is kept.
		if (qids.length > 0) score = (int) Math.round(nocorrect * 100.0 / qids.length);
		// Compares the integer score with the double pass mark, e.g. 78 >= 75.0 passes.
		passed = score >= passpercent;
		return wrongqidlist;		
	}

	//Evaluates a single question without recording the result
	synchronized public boolean evaluate(String qid){
		Object ur=urmap.get(qid);
		if(ur==null)
			return false;
		Question2 q=allqmap.get(qid);
		if(q!=null){
			Integer []order=getOptionorder(q.getQid());
			return Question2.evaluate(q.getSpecificPart(), ur, order);
		}
		return false;
	}
	
	/**
	 * Not synchronized. qid must be present in allqmap.
	 */
	public boolean isMCQSCQ(String qid){
		Question2 q=allqmap.get(qid);
		if(q.getSpecificPart() instanceof McqPart || q.getSpecificPart() instanceof ScqPart)
			return true;
		return false;			
	}

	
	/**
	 * Returns 0 for question types that are not Choice2 and for a Choice2 with no option list.
	 */
	public int getNoofchoices(String qid){
		Question2 q=allqmap.get(qid);
		if(q.getSpecificPart() instanceof Choice2){
			Choice2 cp=(Choice2)q.getSpecificPart();
			if(cp.getOptions()!=null)
				return cp.getOptions().size();
		}
		return 0;
	}
	
	synchronized public double getPasspercent() {
		return passpercent;
	}
	synchronized public void setPasspercent(double passpercent) {
		this.passpercent = passpercent;
	}
	synchronized public void setFinished(boolean finished) {
		this.finished = finished;
	}
	synchronized public HashMap<String, Boolean> getAnsmap() {
		return ansmap;
	}
	synchronized public void setAnsmap(HashMap<String, Boolean> ansmap) {
		this.ansmap = ansmap;
	}
	synchronized public Date getCreationDate() {
		return creationDate;
	}
	synchronized public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	
	//This returns a map with key as sectionname and value as % of questions answered right by user in that section

	synchronized public Map<String, Integer> getSectionwiseReportsOld(BankManager bm) {
		// This local map shadows the ansmap field and holds counts, not flags.
		HashMap<String, Integer> ansmap=new HashMap<String, Integer>();//Nof right answers per section
		HashMap<String, Integer> totalmap=new HashMap<String, Integer>();//Total Nof questions per section
		
		for(String qid: qids){
			String name="Miscellaneous";
			ArrayList<Section> secs=bm.getSectionsForQuestion(allqmap.get(qid));
			if(secs!=null && secs.size()>0)
				name=secs.get(0).getName();
			incrementCount(totalmap, name);
			if(isAnsweredRight(qid)){
				incrementCount(ansmap,name);
			}			
		}
		TreeMap<String, Integer> treemap=new TreeMap<String, Integer>();//Holds % value
		for (Iterator iterator = totalmap.keySet().iterator(); iterator.hasNext();) {
			String name=(String) iterator.next();
			if(ansmap.get(name)!=null)
				treemap.put(name, ansmap.get(name)*100/totalmap.get(name));
			else
				treemap.put(name, 0);
		}
		return treemap;
	}	
	/**
	 * Groups questions the same way as the old report but returns {right, wrong} per section, e.g.
	 * 3 questions with 2 right gives {2, 1}.
	 */
	synchronized public Map<String, Integer[]> getSectionwiseReportsNew(BankManager bm) {
		HashMap<String, Integer> ansmap=new HashMap<String, Integer>();//Nof right answers per section
		HashMap<String, Integer> totalmap=new HashMap<String, Integer>();//Total Nof questions per section
		
		for(String qid: qids){
			String name="Miscellaneous";
			ArrayList<Section> secs=bm.getSectionsForQuestion(allqmap.get(qid));
			if(secs!=null && secs.size()>0)
				name=secs.get(0).getName();
			incrementCount(totalmap, name);
			if(isAnsweredRight(qid)){
				incrementCount(ansmap,name);
			}			
		}
		TreeMap<String, Integer[]> treemap=new TreeMap<String, Integer[]>();//Holds right and wrong counts
		for (Iterator iterator = totalmap.keySet().iterator(); iterator.hasNext();) {
			String name=(String) iterator.next();
			if(ansmap.get(name)!=null)
				treemap.put(name, new Integer[]{ansmap.get(name), totalmap.get(name)-ansmap.get(name)});
			else
				treemap.put(name, new Integer[]{0, totalmap.get(name)});
		}
		return treemap;
	}	
	/**
	 * Keyed by section id, with 0 for questions that have no section. Each value is {correct,
	 * total}, and the HashMap has no ordering.
	 */
	synchronized public Map<Integer, int[]> getSectionwiseReportsForWebversion(BankManager bm) {
		HashMap<Integer, int[]> ansmap=new HashMap<Integer, int[]>();
		
		
		for(String qid: qids){
			Integer id=0;
			ArrayList<Section> secs=bm.getSectionsForQuestion(allqmap.get(qid));
			if(secs!=null && secs.size()>0)
				id=secs.get(0).getId();
			int[] ca=ansmap.get(id);
			if(ca==null){
				ca=new int[2];
				ca[0]=0;//Number of questions answered correctly
				ca[1]=0;//Number of questions
				ansmap.put(id, ca);
			}
			ca[1]++;	
			if(isAnsweredRight(qid)){
				ca[0]++;
			}			
		}
		return ansmap;
	}
	
	/**
	 * The first hit stores 1, and each later hit stores the old count plus one.
	 */
	synchronized private void incrementCount(HashMap<String, Integer> map, String name){
		Integer noa=map.get(name);
		if(noa==null){
			map.put(name, 1);
		}
		else{					
			map.put(name, noa+1);
		}		
	}

	synchronized public HashMap<String, Integer[]> getOptionordermap() {
		return optionordermap;
	}
	/**
	 * Returns null when no order was recorded for the qid, and that null is passed on to Question2
	 * as is.
	 */
	synchronized public Integer[] getOptionorder(String qid) {
		return optionordermap.get(qid);
	}
	synchronized public void setOptionordermap(HashMap<String, Integer[]> optionordermap) {
		this.optionordermap = optionordermap;
	}
	synchronized public boolean isLeitner() {
		return leitner;
	}
	synchronized public void setLeitner(boolean leitner) {
		this.leitner = leitner;
	}
	synchronized public TestEnvironment getTestenv() {
		return testenv;
	}
	synchronized public void setTestenv(TestEnvironment testenv) {
		this.testenv = testenv;
	}
	/**
	 * Not synchronized itself, but it reads the response and option order through the synchronized
	 * getters. Any exception is printed and reported as NOT_ANSWERED.
	 */
	public Question2.AnswerStatus getAnswerStatus(String qid) {
		try{
			Question2 q=allqmap.get(qid);
			if(q==null || q.getSpecificPart()==null)
				return Question2.AnswerStatus.NOT_ANSWERED;
			return Question2.getAnswerStatus(q.getSpecificPart(), getUserresponse(qid), getOptionorder(qid));
		}
		catch(Exception e){
			System.out.println("Exception in getting answerstatus for "+qid);
			e.printStackTrace();
		}
		return Question2.AnswerStatus.NOT_ANSWERED;	
	}	
}
