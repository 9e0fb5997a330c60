/*
 * Plain holder of the bank's details, except the qid counter. Its increment and reset are
 * synchronized, so two threads calling incrAndGetMaxQid at once get different values; the other
 * fields are volatile only so that writes are visible across threads.
 */
package quiz.model;

import java.io.Serializable;

/**
 * The bank's details: names, ids, the question id counter and the addresses of its online
 * services. An image id of -1 means no image.
 */
public class BankMetaData implements Serializable {
	private static final long serialVersionUID = 1L;
	private volatile String bankname;
	private volatile String bankid;
	/**
	 * Bank.resolveQid joins this prefix, a dot and a listed id, so with prefix Q the listed id 7
	 * resolves to the key Q.7.
	 */
	private volatile String qidPrefix = "";
	/**
	 * Starts at 0, so the first incrAndGetMaxQid returns 1 unless resetMaxQid has set another
	 * value first.
	 */
	private volatile int maxQid;
	private volatile String minetsviewerversion;
	/**
	 * BankStore.save looks this id up in the image map; with -1 nothing is found, and null init
	 * data is written.
	 */
	private volatile int imageid = -1;
	private volatile int bigimageid = -1;
	private volatile String bankpublickey;
	private volatile boolean licensed;
	private volatile String companyurl;
	private volatile String serverurl;
	private volatile String chatserverurl;

	public String getBankname() {
		return bankname;
	}
	public void setBankname(String bankname) {
		this.bankname = bankname;
	}
	public String getBankid() {
		return bankid;
	}
	public void setBankid(String bankid) {
		this.bankid = bankid;
	}
	public String getQidPrefix() {
		return qidPrefix;
	}
	public void setQidPrefix(String qidPrefix) {
		this.qidPrefix = qidPrefix;
	}
	/**
	 * Read, add one and write happen as one step under the object lock, so no two callers can get
	 * the same qid.
	 */
	public synchronized int incrAndGetMaxQid() {
		return ++maxQid;
	}
	public synchronized void resetMaxQid(int val) {
		maxQid = val;
	}
	/**
	 * Unsynchronized, but the field is volatile, so it sees the last completed increment or reset.
	 */
	public int getMaxQid() {
		return maxQid;
	}
	public String getMinetsviewerversion() {
		return minetsviewerversion;
	}
	public int getImageid() {
		return imageid;
	}
	public void setImageid(int imageid) {
		this.imageid = imageid;
	}
	public int getBigimageid() {
		return bigimageid;
	}
	public String getBankpublickey() {
		return bankpublickey;
	}
	public void setBankpublickey(String bankpublickey) {
		this.bankpublickey = bankpublickey;
	}
	public boolean isLicensed() {
		return licensed;
	}
	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}
	public String getCompanyurl() {
		return companyurl;
	}
	public String getServerurl() {
		return serverurl;
	}
	public void setServerurl(String serverurl) {
		this.serverurl = serverurl;
	}
	public String getChatserverurl() {
		return chatserverurl;
	}
	public void setChatserverurl(String chatserverurl) {
		this.chatserverurl = chatserverurl;
	}
}
