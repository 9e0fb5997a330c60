package quiz.model;

import java.io.Serializable;

/**
 * A test under a test environment. Type 1 takes every question of the bank, type 2 the listed
 * question ids, type 3 is served online with the online parameters and selects nothing here.
 */
public class TestCriteria implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile String name;
	/**
	 * The environment this criteria is listed under in the bank's criteria map.
	 */
	private volatile String envname;
	/**
	 * Bank.getQuestionIds treats any type other than 2 and 3 like type 1.
	 */
	private volatile int type = 1;
	/**
	 * Ids may lack the bank's qid prefix, and Bank resolves them. An empty array gives a type 2
	 * test no questions.
	 */
	private volatile String[] questionIds = new String[0];
	private volatile String onlineparams;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEnvname() {
		return envname;
	}
	public void setEnvname(String envname) {
		this.envname = envname;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String[] getQuestionIds() {
		return questionIds;
	}
	public void setQuestionIds(String[] questionIds) {
		this.questionIds = questionIds;
	}
	public String getOnlineparams() {
		return onlineparams;
	}
	public void setOnlineparams(String onlineparams) {
		this.onlineparams = onlineparams;
	}
}
