/*
 * Keeps one question bank in memory, loaded from a file through BankStore, and hands each part of
 * it (sections, toughness levels, questions, authors, images, URLs, study references, test
 * environments and criteria, info matrix) to the UI inside an ObservableWrapper. Edits change the
 * bank's live maps and its question-section index directly, notify the matching wrapper, and then
 * call setChanged, which recomputes the info matrix and notifies its wrapper and the questions
 * wrapper. Section, level, URL, image, study reference and author ids are one more than the
 * largest existing key. Question ids come from a prefix plus a counter. Two side caches are kept
 * in step with the bank: one maps local image URLs to decoded images, and one holds the spans
 * found in HTML or XML study references, which are used to expand sref links in explanations.
 * Almost every method reads the bank field, so applyBank must have run first.
 */
package quiz.model;

import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.ObservableWrapper;
import app.core.WebUtils;

import app.writer.ui.MainFrame;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Only the methods that issue or rename question ids, save, or look up questions by section are
 * synchronized on the instance. The other edit methods are not synchronized.
 */
public class BankManager{
	
	/**
	 * The target path for save. saveAs swaps it for the new name and puts the old path back if
	 * writing fails.
	 */
	private String fullFilePathWithExtension;
    /**
     * Set only through setChanged and read by isChanged. Clearing it after a save is left to the
     * caller, who does that by calling setChanged(false).
     */
    private boolean changed;
    
    /**
     * Stays null until applyBank runs. When a listener is passed, applyBank runs from the load
     * callback rather than from the constructor.
     */
    private volatile Bank bank = null;
    
    /**
     * Each wrapper holds the bank's own live collection, so edits made through the bank show up as
     * soon as notifyObservers is called, without calling set again.
     */
    private final ObservableWrapper sectionWrapper = new ObservableWrapper();
    private final ObservableWrapper toughnessWrapper = new ObservableWrapper();
    private final ObservableWrapper bankMetaDataWrapper = new ObservableWrapper();
    private final ObservableWrapper testEnvWrapper = new ObservableWrapper();
    private final ObservableWrapper questionsWrapper = new ObservableWrapper();
    private final ObservableWrapper authorWrapper = new ObservableWrapper();
    private final ObservableWrapper urlWrapper = new ObservableWrapper();
    private final ObservableWrapper imgWrapper = new ObservableWrapper();
    private final ObservableWrapper studyrefWrapper = new ObservableWrapper();
    private final ObservableWrapper infomatrixWrapper = new ObservableWrapper();
    private final ObservableWrapper testCrtWrapper = new ObservableWrapper();
    
    /**
     * Built from the store's init data when that data is a byte array. It is null when the store
     * has none.
     */
    public final Image splashscreenimg;
    private final ImageCache localImageCache = new ImageCache();
    public volatile String[][] license;

	/**
	 * Set true as the last step of applyBank, so it becomes true only after every wrapper and
	 * cache has been filled.
	 */
	private volatile boolean loaded = false;
	/**
	 * The opener's version decides the file format of a newly created bank: a major version of 4
	 * or more writes format "1_3", and anything lower writes "1_2".
	 */
	volatile int openerMajorVersion = 0;
	volatile int openerMinorVersion = 0;
	private int[] emptyInts = new int[0];
	/**
	 * Used in the qid prefix, as the author id of new questions, and in the admin check of
	 * addNewAuthor. When it is null, qids get "U." in place of an author id.
	 */
	public Author loggedinuser;
    

    /**
     * Stays null unless the codefont system property is set. fixPreForQuestions returns early in
     * that case, so a null value is never used as a replacement.
     */
    private static String prewithcode = null;
	private static boolean codefontset = false;
    static{
		//If codefont system property is not set, we leave prewithcode=null
		//If it is set, we prepare the prewithcode string as follows: 
		//<pre style="font-family:'FONTNAME'">
    	String codefont = System.getProperty("codefont");
		// A property that is blank or only whitespace counts as unset. For example,
		// codefont=Courier gives <pre style="font-family:'Courier'">.
		if(codefont != null && codefont.trim().length()>0){
			codefontset = true;
			prewithcode = "<pre style=\"font-family:'" + codefont +  "'\">";
		}
    }
    
    /**
     * Looked up by qid in getQuestionWrapper.
     */
    private HashMap<String, ObservableWrapper> hashMapQidWrapper = new HashMap<String, ObservableWrapper>();
	/**
	 * Cache of per-object wrappers built by getWrapper. The remove methods drop the removed
	 * object's entry so observers of deleted items are released.
	 */
	HashMap<Object, ObservableWrapper> allwrappers = new HashMap<Object, ObservableWrapper>(100);
	
    /**
     * When createNew is true, an empty bank named after the path is written to the file first, and
     * that file is then loaded like any other.
     */
    public BankManager(String fullFilePathWithExtension, boolean createNew, 
    		LoadListener listener, int openerMajorVersion, int openerMinorVersion) throws Exception {
    	this.openerMajorVersion = openerMajorVersion;
    	this.openerMinorVersion = openerMinorVersion;
        setFullFilePathWithExtension(fullFilePathWithExtension);
        BankStore bs = null;
        if( createNew ){
        	Bank newBank = new Bank();
	        newBank.getMetaData().setBankname(fullFilePathWithExtension);
	        if( openerMajorVersion >= 4){
		        BankStore.save(newBank, fullFilePathWithExtension, "1_3");
	        }else{
		        BankStore.save(newBank, fullFilePathWithExtension, "1_2");
	        }
        }
        // With a listener, applyBank runs inside the done callback, and only when the store
        // produced a bank. The caller's listener is called after that, so getters already work
        // when the caller hears about the load.
        if(listener != null){
	        bs = BankStore.load(fullFilePathWithExtension, 
	        		new LoadListener(){
	        			@Override
	        			public void progressed(int progress) {
	        				if( listener != null){
	        					listener.progressed(progress);
	        				}
	        			}
	        			@Override
						public void done(BankStore store) {
							if(store.getBank() != null) applyBank(store);
							if( listener != null){
	        					listener.done(store);
	        				}
						}
	        		});
        }else{
        	// Without a listener, the bank is applied right away. A store without a bank would
        	// make applyBank fail on the null bank.
        	bs = BankStore.load(fullFilePathWithExtension, null);
        	applyBank(bs);
        }
        // Reads the store returned by load in both branches, so the listener path needs load to
        // return the store as well.
        byte[] imagebytes = (byte[])bs.getInitdata();
        if(imagebytes != null){
	        splashscreenimg = Toolkit.getDefaultToolkit().createImage(imagebytes);
        }else{
        	splashscreenimg = null;
        }
    }
    /**
     * Fills every wrapper from the freshly loaded bank, then builds both caches, and marks the
     * manager loaded only at the end.
     */
    private void applyBank(BankStore bs){
    	bank = bs.getBank();
    	sectionWrapper.set(bank.getSections(), ItemType.SECTIONS);
    	toughnessWrapper.set(bank.getToughnessLevels(), ItemType.TOUGHNESSLEVELS);
    	bankMetaDataWrapper.set(bank.getMetaData(), ItemType.BANKMETADATA);
    	testEnvWrapper.set(bank.getTestEnvironments(), ItemType.TESTENVS);
    	questionsWrapper.set(bank.getQuestions(), ItemType.QUESTIONS);
    	authorWrapper.set(bank.getAuthors(), ItemType.AUTHORS);
    	imgWrapper.set(bank.getImgs(), ItemType.IMGS);
    	// Runs after the metadata is available, because every local image URL embeds the bank id.
    	localImageCache.init(bank.getMetaData().getBankid(), bank.getImgs());
    	urlWrapper.set(bank.getUrls(), ItemType.URLS);
    	studyrefWrapper.set(bank.getStudyrefs(), ItemType.STUDYREFS);
    	infomatrixWrapper.set(bank.getInfomatrix(), ItemType.INFOMATRIX);
    	testCrtWrapper.set(bank.getTestcriteria(), ItemType.TESTCRITERIAS);	
    	// Must come after studyrefWrapper.set, because the expansion rebuild reads the study
    	// references through that wrapper.
    	rebuildExpansionCaches();
    	loaded = true;
    }
	public boolean isLoaded() {
		return loaded;
	}
	public ObservableWrapper getSections(){
    	return sectionWrapper;
    }
    public ObservableWrapper getAuthors(){
    	return authorWrapper;
    }
    public ObservableWrapper getUrls(){
    	return urlWrapper;
    }
    public ObservableWrapper getImgs(){
    	return imgWrapper;
    }
    public ObservableWrapper getStudyrefs(){
    	return studyrefWrapper;
    }
    public ObservableWrapper getInfomatrix(){
    	return infomatrixWrapper;
    }
    /**
     * Looks the author up by its Integer key and returns null for an unknown id.
     */
    public Author getAuthor(Integer authid) {
    	return bank.getAuthors().get(authid);
    }
    public ObservableWrapper getToughnessLevels(){
    	return toughnessWrapper;
    }
    public ObservableWrapper getBankMetaData(){
    	return bankMetaDataWrapper;
    }
    public ObservableWrapper getTestEnvironments(){
    	return testEnvWrapper;
    }
    public ObservableWrapper getQuestions(){
    	return questionsWrapper;
    }
    /**
     * Criteria of type 3 yield null. Every other type asks the bank for ids with details included.
     */
    public List<String> getQuestionsIds(TestCriteria tc){
    	if(tc.getType() == 3) return null;
    	return bank.getQuestionIds(tc, true);
    }
    public List<String> getQuestionsIds(TestCriteria tc, boolean includeDetails){
    	return bank.getQuestionIds(tc, includeDetails);
    }
    /**
     * Returns a new wrapper that is not cached, holding the questions in the order of the bank's
     * id list. Any id missing from the question map adds a null entry.
     */
    public ObservableWrapper getQuestions(TestCriteria tc){
    	if(tc.getType() == 3) return null;
    	List<String> qids = bank.getQuestionIds(tc);
    	ArrayList<Question2> questions = new ArrayList<Question2>();
    	HashMap questionshm = bank.getQuestions();
    	Iterator<String> it = qids.iterator();
    	while(it.hasNext()){
    		String qid = it.next();
    		questions.add((Question2)questionshm.get(qid));
    	}
    	ObservableWrapper obs = new ObservableWrapper();
    	obs.set(questions, ItemType.QUESTIONS);
    	return obs;
    }
	/**
	 * Same lookup as above, but for ids the caller supplies. The order and duplicates of qids are
	 * kept.
	 */
	public ObservableWrapper getQuestions(ArrayList<String> qids) {
    	ArrayList<Question2> alq = new ArrayList<Question2>();
    	HashMap questionshm = bank.getQuestions();
    	Iterator<String> it = qids.iterator();
    	while(it.hasNext()){
    		String qid = it.next();
    		alq.add((Question2)questionshm.get(qid));
    	}
    	ObservableWrapper obs = new ObservableWrapper();
    	obs.set(alq, ItemType.QUESTIONS);
    	return obs;
	}
    /**
     * A section whose id is already present replaces the old one under that key.
     */
    public void addNewSection(Section sec){
    	bank.getSections().put(sec.getId(),sec);
    	sectionWrapper.notifyObservers();
    	setChanged(true);
    }
    /**
     * The section is also dropped from the question-section index, so no question keeps pointing
     * at a removed section.
     */
    public void removeSection(Section sec){
    	if(sec == null) return;
    	bank.getSections().remove(sec.getId());
    	bank.getQuestionSectionIndex().removeSectionId(sec.getId());
    	sectionWrapper.notifyObservers();
    	allwrappers.remove(sec);
    	setChanged(true);
    }
    /**
     * Only builds the study reference, with id = largest key + 1. For example, keys {1, 4, 2} give
     * 5, and an empty map gives 1. It is stored only by addNewStudyReference.
     */
    public StudyRef createNewStudyReference(String name) {
    	StudyRef sr = new StudyRef();
    	sr.setName(name);
		Set studyrefids = bank.getStudyrefs().keySet();
		Iterator srit = studyrefids.iterator();
		int maxid = 0;
		while(srit.hasNext()){
			int id = ((Integer)srit.next()).intValue();
			if(maxid < id){
				maxid = id;
			}
		}
		sr.setId(maxid+1);
    	return sr;
	}
    /**
     * Returns the first study reference whose name matches case-insensitively, or null when none
     * matches.
     */
    public StudyRef getStudyReference(String name) {
    	Iterator it = bank.getStudyrefs().values().iterator();
    	while(it.hasNext()){
    		StudyRef sr = (StudyRef)it.next();
    		if(sr.getName().equalsIgnoreCase(name)) return sr;
    	}
    	return null;
	}    
    /**
     * The expansion cache for this id is rebuilt after the put, so spans in the new data can be
     * found at once.
     */
    public void addNewStudyReference(StudyRef sr){
    	bank.getStudyrefs().put(sr.getId(),sr);
    	studyrefWrapper.notifyObservers();
    	rebuildExpansionCache(sr.getId());
    	setChanged(true);
    }
    /**
     * Rebuilding after the removal finds no study reference, so all of its expansion entries are
     * cleared and none come back.
     */
    public void removeStudyReference(StudyRef sr){
		if(sr == null) return;
    	bank.getStudyrefs().remove(sr.getId());
    	studyrefWrapper.notifyObservers();
    	allwrappers.remove(sr);
    	rebuildExpansionCache(sr.getId());
    	setChanged(true);
    }
    /**
     * Returns null when the environment name is unknown or the criteria name is already used under
     * it. The criteria list for an environment is created on first use.
     */
    public TestCriteria addNewTestCriteria(String teName, String TCName){
    	List tes = bank.getTestEnvironments();
    	Iterator tesit = tes.iterator();
    	boolean found = false;
    	while(tesit.hasNext()){
			TestEnvironment te = (TestEnvironment)tesit.next();
			if(te.getName().equals(teName)){
				found = true;
				break;
			}
    	}
    	if(found==false) return null;
    	List tcs = bank.getTestcriteria().get(teName);
    	if(tcs == null){
    		tcs = new ArrayList(4);
    		bank.getTestcriteria().put(teName, tcs);
    	}
    	Iterator tcsit = tcs.iterator();
    	boolean uniq = true;
    	while(tcsit.hasNext()){
    		TestCriteria tc = (TestCriteria)tcsit.next();
    		if(tc.getName().equals(TCName)){
    			uniq = false;
    			break;
    		}
    	}
    	if(uniq == false) return null;
		TestCriteria tc = new TestCriteria();
		tc.setEnvname(teName);
		tc.setName(TCName);
		tcs.add(tc);
		setChanged(true);
		testEnvWrapper.notifyObservers();
		return tc;
    }
    //Returns old position (0-based)
    public int moveTestCriteria(String teName, String tcName, int newPos){
    	List tes = bank.getTestEnvironments();
    	Iterator tesit = tes.iterator();
    	boolean found = false;
    	while(tesit.hasNext()){
			TestEnvironment te = (TestEnvironment)tesit.next();
			if(te.getName().equals(teName)){
				found = true;
				break;
			}
    	}
    	if(found==false){
    		throw new RuntimeException("No TE by name " + teName);
    	}
    	List tcs = bank.getTestcriteria().get(teName);
    	if(tcs == null){
			throw new RuntimeException("No TCs under TE " + teName);
    	}
    	TestCriteria requested = null;
    	Iterator tcsit = tcs.iterator();
    	int oldposition = 0;//0based position
    	while(tcsit.hasNext()){
    		TestCriteria tc = (TestCriteria)tcsit.next();
    		if(tc.getName().equals(tcName)){
    			requested = tc;
    			break;
    		}
    		oldposition++;
    	}
    	if(requested == null){
			throw new RuntimeException("No TC by name " + tcName + " under TE " + teName);
    	}
    	// The check comes after every lookup, so an unknown name is reported first. Zero is
    	// allowed.
    	if( newPos < 0){
    		throw new RuntimeException("New Position must be >0");
    	}
    	// Removing first shifts every later index down by one, which is why a forward move inserts
    	// at newPos-1.
    	tcs.remove(requested);
    	//the remove above shifts the indices after the old position by 1
    	if( newPos >= tcs.size() + 1){
    		tcs.add(requested);
    	}else if( newPos > oldposition){
    		tcs.add(newPos-1, requested);
    	}else{
    		tcs.add(newPos, requested);
    	}
		setChanged(true);
		testEnvWrapper.notifyObservers();
    	return oldposition;
    }
    /**
     * Removes only the first criteria under the environment whose name equals tc's name. A
     * criteria whose environment has no list is ignored.
     */
    public void removeTestCriteria(TestCriteria tc){
    	if(tc==null) return;
    	List tcs = bank.getTestcriteria().get(tc.getEnvname());
    	if(tcs == null){
    		return;
    	}
    	Iterator tcsit = tcs.iterator();
    	while(tcsit.hasNext()){
    		TestCriteria oldtc = (TestCriteria)tcsit.next();
    		if(tc.getName().equals(oldtc.getName())){
    			tcsit.remove();
    			break;
    		}
    	}
    	testEnvWrapper.notifyObservers();
    	setChanged(true);
    }
    /**
     * Only builds the section, with id = largest section key + 1 (1 when there are none).
     * addNewSection stores it.
     */
    public Section createNewSection(String name){
    	Section sec = new Section(name);
		Set secids = bank.getSections().keySet();
		Iterator idit = secids.iterator();
		int maxid = 0;
		while(idit.hasNext()){
			int id = ((Integer)idit.next()).intValue();
			if(maxid < id){
				maxid = id;
			}
		}
        sec.setId(maxid+1);
    	return sec;
    }
	/**
	 * A level whose id is already present replaces the old one.
	 */
	public void addNewToughnessLevel(ToughnessLevel tl){
		bank.getToughnessLevels().put(tl.getId(),tl);
    	toughnessWrapper.notifyObservers();
    	setChanged(true);
	}
    /**
     * Only builds the level, with id = largest level key + 1. The caller adds it through
     * addNewToughnessLevel.
     */
    public ToughnessLevel createNewToughnessLevel(String name){
		ToughnessLevel tl = new ToughnessLevel(name);
		Set tlids = bank.getToughnessLevels().keySet();
		Iterator idit = tlids.iterator();
		int maxid = 0;
		while(idit.hasNext()){
			int id = ((Integer)idit.next()).intValue();
			if(maxid < id){
				maxid = id;
			}
		}
        tl.setId(maxid+1);
    	return tl;
    }
    public void addNewURL(UrlEntry ue){
    	bank.getUrls().put(ue.getId(),ue);
    	urlWrapper.notifyObservers();
    	setChanged(true);
    }
    /**
     * Only builds the entry, with id = largest URL key + 1. addNewURL stores it.
     */
    public UrlEntry createNewURL(String name) {
    	UrlEntry ue = new UrlEntry();
    	ue.setName(name);
		Set ids = bank.getUrls().keySet();
		Iterator idit = ids.iterator();
		int maxid = 0;
		while(idit.hasNext()){
			int id = ((Integer)idit.next()).intValue();
			if(maxid < id){
				maxid = id;
			}
		}
        ue.setId(maxid+1);
    	return ue;
    }
    /**
     * After the entry is removed, its id is stripped from every question's URL list. Each question
     * that has a cached wrapper is notified, whether or not the question held the id.
     */
    public void removeURL(UrlEntry ue){
    	if(ue==null){
    		return;
    	}
    	int id = ue.getId();
    	bank.getUrls().remove(id);
    	Iterator it = bank.getQuestions().values().iterator();
    	while(it.hasNext()){
    		Question2 que = (Question2)it.next();
    		//remove from this question if present
    		int[] urls = que.getUrls();
			int[] newUrls = removeValue(urls, id);
			// removeValue returns the very same array when the id is absent, so comparing
			// references tells whether the question needs updating.
			if(newUrls != urls) que.setUrls(newUrls);
    		ObservableWrapper qw = allwrappers.get(que);
    		if(qw != null ){
    			qw.notifyObservers();
    		}
    	}
    	urlWrapper.notifyObservers();
    	allwrappers.remove(ue);
    	setChanged(true);
    }	
    /**
     * The image is also registered in the local cache, so HTML that points at its local URL can
     * render it right away.
     */
    public void addNewImage(ImageInfo ii){
    	bank.getImgs().put(ii.getId(),ii);
    	localImageCache.add(ii);
    	imgWrapper.notifyObservers();
    	setChanged(true);
    }
    /**
     * Only builds the image info, with id = largest image key + 1. addNewImage stores it.
     */
    public ImageInfo createNewImg(String name) {
    	ImageInfo ii = new ImageInfo();
    	ii.setName(name);
		Set ids = bank.getImgs().keySet();
		Iterator idit = ids.iterator();
		int maxid = 0;
		while(idit.hasNext()){
			int id = ((Integer)idit.next()).intValue();
			if(maxid < id){
				maxid = id;
			}
		}
        ii.setId(maxid+1);
    	return ii;
    }	
    /**
     * Same steps as removeURL, applied to the image lists of questions. The cached image is also
     * dropped.
     */
    public void removeImage(ImageInfo ii){
		if(ii==null){
			return;
		}
		int id = ii.getId();
		bank.getImgs().remove(id);
    	Iterator it = bank.getQuestions().values().iterator();
    	while(it.hasNext()){
    		Question2 que = (Question2)it.next();
    		//remove from this question if present
    		int[] imgs = que.getImgs();
			int[] newImgs = removeValue(imgs, id);
			if(newImgs != imgs) que.setImgs(newImgs);
    		ObservableWrapper qw = allwrappers.get(que);
    		if(qw != null ){
    			qw.notifyObservers();
    		}
    	}
    	localImageCache.remove(ii);
    	imgWrapper.notifyObservers();
    	allwrappers.remove(ii);
    	setChanged(true);
    }
    /**
     * Builds ids as prefix.author.counter, for example prefix "Q" with user 7 gives "Q.7.15", and
     * with no user "Q.U.15". It keeps bumping the bank's counter until the id is unused. The
     * counter stays advanced even if the id is never used.
     */
    public synchronized String getNewQuestionId(){
    	String prefix = bank.getMetaData().getQidPrefix() + "."+(loggedinuser==null?"U.":loggedinuser.getId()+".");
    	String qid = null;
    	for(;;){
    		qid = prefix + bank.getMetaData().incrAndGetMaxQid();
    		if( doesQIDExist(qid) ){continue;}
    		break;
    	}
    	return qid;
    }
	/**
	 * Sets the bank's qid counter to val. The next generated id uses the value returned by
	 * incrAndGetMaxQid after that.
	 */
	public synchronized void resetQIDCounter(int val) {
        bank.getMetaData().resetMaxQid(val);
	}
	public synchronized int getMaxQid() {
		return bank.getMetaData().getMaxQid();
	}

    /**
     * Creates a question with a fresh, unused qid but does not store it. addNewQuestion puts it in
     * the bank.
     */
    public synchronized Question2 createNewQuestion(){
    	Question2 q = new Question2();
    	String prefix = bank.getMetaData().getQidPrefix() + "."+(loggedinuser==null?"U.":loggedinuser.getId()+".");
    	String qid = null;
    	for(;;){
    		qid = prefix + bank.getMetaData().incrAndGetMaxQid();
    		if( doesQIDExist(qid) ){continue;}
    		break;
    	}
    	q.setQid(qid);
    	// With no author logged in, the question keeps author id 0, as its qid keeps "U".
    	if(this.loggedinuser != null) q.setAuthorid(this.loggedinuser.getId());
    	return q;
    }
    /**
     * Each listed type gets its own empty specific part. Any other type gets none and only a
     * console message.
     */
    public synchronized Question2 createNewQuestion(Question2.QuestionType type){
    	Question2 q = createNewQuestion();
    	switch( type ){
    	case MCQ:
    		q.setSpecificPart(new McqPart());
    		break;
    	case SCQ:
    		q.setSpecificPart(new ScqPart());
    		break;
    	case TF:
    		q.setSpecificPart(new TfPart());
    		break;
    	case FIB:
    		q.setSpecificPart(new FibPart());
    		break;
    	case DND:
    		q.setSpecificPart(new DndPart());
    		break;
    	default:
    		System.out.println("createNewQuestion called with type="+type);
    		break;
    	}
    	return q;
    }
    /**
     * Locks the question map as well as this manager. An empty section list is added to the index
     * when the qid has none, so later section lookups get an empty list instead of null. A
     * question with the same qid replaces the old one.
     */
    public synchronized void addNewQuestion(Question2 q){
    	synchronized(bank.getQuestions()){
			bank.getQuestions().put(q.getQid(),q);
			if(bank.getQuestionSectionIndex().getSectionIdsForQuestion(q.getQid()) == null ){
				bank.getQuestionSectionIndex().setSectionIdsForQuestion(q.getQid(), new ArrayList<Integer>());
			}
	    	setChanged(true);
    	}
    }
	/**
	 * Replaces every exact "<pre>" tag in the HTML text fields and HTML options with the code-font
	 * tag. Tags that already carry attributes no longer match, so a second run changes nothing. It
	 * does not call setChanged.
	 */
	public synchronized void fixPreForQuestions(){
		if(!codefontset) return;
		synchronized(bank.getQuestions()){
	    	Iterator it = bank.getQuestions().values().iterator();
	    	while(it.hasNext()){
	    		Question2 q = (Question2)it.next();
				if(q.getQid().contains("2.974") ){
				}
				if(q.isHTML() && q.getProblemstatement() != null){
					q.setProblemstatement(
							q.getProblemstatement().replace("<pre>",prewithcode));
				}
				if(q.isHintHTML() && q.getHint() != null){
					q.setHint(
							q.getHint().replace("<pre>",prewithcode));
				}
				if(q.isExhibitHTML() && q.getExhibit() != null){
					q.setExhibit(
							q.getExhibit().replace("<pre>",prewithcode));
				}			
				if(q.isExplHTML() && q.getExplanation() != null){
					q.setExplanation(
							q.getExplanation().replace("<pre>",prewithcode));
				}			
				SpecificPart sp = q.getSpecificPart();
				// Only choice-type parts have options. Plain-text options are left alone because a
				// pre tag has no meaning there.
				if(sp != null && sp instanceof Choice2){
					Choice2 choicePart = (Choice2)sp;
					List options = choicePart.getOptions();
					if(options != null){
						Iterator optit = options.iterator();
						while(optit.hasNext()){
							Choice ch = (Choice)optit.next();
							if(!ch.isHTML()) continue;
							if(ch.getStatement() != null){
								ch.setStatement(
										ch.getStatement().replace("<pre>",prewithcode));
							}
							if(ch.getShortcomment() != null){
								ch.setShortcomment(
										ch.getShortcomment().replace("<pre>",prewithcode));
							}
						}
					}
				}
	    	}
		}
    }
    /**
     * Questions without a qid are ignored. Otherwise the question leaves the map, the section
     * index and the wrapper cache.
     */
    public void removeQuestion(Question2 q, boolean setChangedFlag){    	
    	if(q.getQid() == null) return;
    	bank.getQuestions().remove(q.getQid());
    	bank.getQuestionSectionIndex().removeQuestion(q.getQid());
    	allwrappers.remove(q);
    	if(setChangedFlag){ 
    		setChanged(true);
    	}
    }
    /**
     * Picks the sections whose names equal any of the given objects, then collects their questions
     * with the Collection overload.
     */
    public synchronized HashSet<Question2> getQuestionsForSections(Object[] sectionnames) {
		List secs = new ArrayList();
		Iterator sit = ((HashMap)sectionWrapper.getValue()).values().iterator();
		while(sit.hasNext()){
			Section sec = (Section)sit.next();
			String secname = sec.getName();
			for(Object sn : sectionnames){
				if(secname.equals(sn)){
					secs.add(sec);
					break;
				}
			}
		}
    	return getQuestionsForSections(secs);
	}
    /**
     * The HashSet drops a question that sits in several sections. A qid in the index that is
     * missing from the question map adds null.
     */
    public synchronized HashSet<Question2> getQuestionsForSections(Collection<Section> sections) {
    	HashSet<Question2> result = new HashSet<Question2>();
		HashMap qhm = bank.getQuestions();
    	if(sections == null) return result;
    	Iterator sit = sections.iterator();
    	while(sit.hasNext()){
    		Section sec = (Section)sit.next();
    		Collection<String> qids = bank.getQuestionSectionIndex().getQuestionIdsForSection(sec.getId());
    		if(qids == null ) continue;
    		Iterator qit = qids.iterator();
    		while(qit.hasNext()){
    			String qid = (String)qit.next();
    			Question2 q = (Question2)qhm.get(qid);
    			result.add(q);
    		}
    	}
    	return result;
	}    	
	/**
	 * A null question gives an empty list. A section id that is no longer in the section map adds
	 * a null entry.
	 */
	public ArrayList<Section> getSectionsForQuestion(Question2 q) {
		List secIds = null;
		if(q==null){
			secIds = new ArrayList<Integer>(0);//HACK Need this to avoid NullPointerExceptions.
		}else{
			secIds = bank.getQuestionSectionIndex().getSectionIdsForQuestion(q.getQid());
		}
		ArrayList<Section> secs = new ArrayList<Section>(2);
		if( secIds == null || secIds.size() == 0){
			return secs;
		}
		Iterator it = secIds.iterator();
		while(it.hasNext()){
			Integer secid = (Integer)it.next();
			Section sec = bank.getSections().get(secid);
			secs.add(sec);
		}
		return secs;
	}
	/**
	 * Returns the name of the first section id in index order, or null when the question has no
	 * sections.
	 */
	public String getFirstSectionNameForQuestion(Question2 q) {
		List secIds = null;
		if(q==null){
			secIds = new ArrayList<Integer>(0);//HACK Need this to avoid NullPointerExceptions.
		}else{
			secIds = bank.getQuestionSectionIndex().getSectionIdsForQuestion(q.getQid());
		}
		if( secIds == null || secIds.size() == 0){
			return null;
		}
		//take the first one
		Integer secid = (Integer)secIds.get(0);
		Section sec = bank.getSections().get(secid);
		return sec.getName();
	}
	/**
	 * Returns the names of every type-2 criteria that lists the question, formatted by
	 * List.toString, for example "[Mock 1, Final]", or "[]" when none. A name repeats if several
	 * matching ids appear in one criteria.
	 */
	public String getTestsForQuestion(Question2 q) {
		// A listed id matches the qid itself or, without the bank's qid prefix, as the bank resolves it.
		if(q.getQid().indexOf("3349") > -1){
			System.out.println("got " + q.getQid());
		}
		List names = new ArrayList();
		Iterator it = bank.getTestcriteria().entrySet().iterator();
		while(it.hasNext()){
			Map.Entry me = (Map.Entry)it.next();
			String key = (String)me.getKey();
			List tcs = (List)me.getValue();
			Iterator tcit = tcs.iterator();
			while(tcit.hasNext()){
				TestCriteria tc = (TestCriteria)tcit.next();
				
				// Type 2 criteria carry an explicit list of question ids.
				if(tc.getType() == 2){
					String[] qids = tc.getQuestionIds();
					for(String qid : qids){
						 if(q.getQid().equals(qid) || q.getQid().equals(bank.getMetaData().getQidPrefix()+"."+qid)){
							 names.add(tc.getName());
						 }
					}				
				}
			}			
		}
		return names.toString();
	}
	/**
	 * Tries the qid as given, then with the bank prefix and a dot, for example "7.15" then
	 * "Q.7.15". It returns -1 for null or when no section is found.
	 */
	public int getFirstSectionIdForQuestion(String qid){
		if(qid == null) return -1;
		List secIds = bank.getQuestionSectionIndex().getSectionIdsForQuestion(qid);
		if(secIds == null){
			secIds = bank.getQuestionSectionIndex().getSectionIdsForQuestion(this.bank.getMetaData().getQidPrefix()+"."+qid);
		}
		if( secIds == null || secIds.size() == 0){
			return -1;
		}
		//take the first one
		Integer secid = (Integer)secIds.get(0);
		Section sec = bank.getSections().get(secid);
		return sec.getId();
	}
	/**
	 * A change is detected by removing the new ids from a copy of the old ones. Anything left
	 * over, or a difference in size, counts as a change. For example, old [1,2] and new [2,1] are
	 * treated as the same and trigger no setChanged, while old [1] and new [1,2] differ in size
	 * and are stored.
	 */
	public void updateSectionsForQuestion(Question2 q, ArrayList<Section> secs) {
		ArrayList secids = new ArrayList(secs==null?0:secs.size());
		if( secs != null){
			Iterator it = secs.iterator();
			while(it.hasNext()){
				Section sec = (Section)it.next();
				secids.add(sec.getId());
			}
		}
		List oldIds = bank.getQuestionSectionIndex().
			getSectionIdsForQuestion(q.getQid());
		if(oldIds == null){
			bank.getQuestionSectionIndex().setSectionIdsForQuestion(q.getQid(), secids);
			setChanged(true);
		}else{
			int oldsize = oldIds.size();
			List newadds = new ArrayList(oldIds);
			newadds.removeAll(secids);
			if( newadds.size() != 0 || oldsize != secids.size() ){
				//there is at least one item that is in old, but not in new, or the sizes differ, hence there is a change.
				bank.getQuestionSectionIndex().setSectionIdsForQuestion(q.getQid(), secids);
				setChanged(true);
			}//else there is no change
		}
	}
	public void removeSectionsForQuestion(String qid) {
		bank.getQuestionSectionIndex().removeQuestion(qid);
		setChanged(true);
	}
	/**
	 * Does nothing for null or when only one level remains. Every question at the removed level
	 * moves to replacement, which must be non-null if any question uses that level.
	 */
	public void removeToughnessLevel(ToughnessLevel tl,ToughnessLevel replacement){
		if(tl == null || bank.getToughnessLevels().size() == 1) return;
    	// The cast boxes the id, so the key matches the map's Integer keys.
    	bank.getToughnessLevels().remove((Integer)tl.getId());
    	Iterator it = bank.getQuestions().values().iterator();
    	while(it.hasNext()){
    		Question2 q = (Question2)it.next();
    		if(q.getToughness() == tl.getId()){
    			q.setToughness(replacement.getId());
    		}
    	}
    	toughnessWrapper.notifyObservers();
    	allwrappers.remove(tl);
    	setChanged(true);    	
	}	
	/**
	 * Exact key lookup only. Unlike questionExists, it does not try the prefixed form.
	 */
	public synchronized boolean doesQIDExist(String qid) {
		Set keys = bank.getQuestions().keySet();
		boolean ret = keys.contains(qid);
		if(ret){
			return true;
		}
		return false;
	}
	/**
	 * Also accepts an id given without the bank prefix, for example "7.15" matches a stored
	 * "Q.7.15".
	 */
	public boolean questionExists(String qid) {
		if(bank.getQuestions().containsKey(qid)){
			return true;
		}else if(bank.getQuestions().containsKey(this.bank.getMetaData().getQidPrefix()+"."+qid)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns false when newQid is taken, which includes passing the same id twice. It returns
	 * true and does nothing when oldQid is not in the map. Otherwise the index, the map key and
	 * the question's own qid are all renamed.
	 */
	public synchronized boolean changeQid(String oldQid, String newQid, boolean setChangedFlag) {
		if( doesQIDExist(newQid)){
			return false;
		}
		HashMap questions = bank.getQuestions();
		Question2 q = (Question2)questions.get(oldQid);
		if(q==null) return true;
		bank.getQuestionSectionIndex().renameQuestion(oldQid, newQid);
		if( questions.remove(oldQid) != null){
			questions.put(newQid, q);
		}
		q.setQid(newQid);
		if(setChangedFlag){
			setChanged(true);
		}
		return true;
	}	
	/**
	 * Also creates an empty criteria list under the environment's name, replacing any list already
	 * stored under that name.
	 */
	public void addNewTestEnvironment(TestEnvironment te){
		bank.getTestEnvironments().add(te);
		bank.getTestcriteria().put(te.getName(), new ArrayList());
		testEnvWrapper.notifyObservers();
		setChanged(true);
	}
	/**
	 * Removes the environment, its criteria list and the cached wrappers of both the environment
	 * and each of its criteria, then notifies both environment and criteria observers. It returns
	 * true in every case.
	 */
	public boolean removeTestEnvironment(TestEnvironment te){
		List tcs = bank.getTestcriteria().remove(te.getName());
    	bank.getTestcriteria().remove(te.getName());
    	bank.getTestEnvironments().remove(te);
		allwrappers.remove(te);
    	testEnvWrapper.notifyObservers();
    	if(tcs != null){
    		Iterator it = tcs.iterator();
    		while(it.hasNext()){
    			TestCriteria tc = (TestCriteria)it.next();	
    			allwrappers.remove(tc);
    		}
    	}
    	testCrtWrapper.notifyObservers();
    	setChanged(true);
    	return true;
	}
	/**
	 * Returns null when the name is taken. Otherwise it builds a new environment without adding
	 * it.
	 */
	public TestEnvironment createNewTestEnvironment(String name){
    	List tes = bank.getTestEnvironments();
    	Iterator tesit = tes.iterator();
    	while(tesit.hasNext()){
			TestEnvironment te = (TestEnvironment)tesit.next();
			if(te.getName().equals(name)){
				return null;
			}
    	}
    	TestEnvironment te = new TestEnvironment();
		te.setName(name);
    	return te;
	}	
	/**
	 * The first author added to an empty bank becomes admin without anyone logged in. After that,
	 * only a logged-in admin can add authors, and false reports a refusal.
	 */
	public boolean addNewAuthor(Author a){
		if( bank.getAuthors().size() == 0 ){
			//the first author of a bank becomes its admin
			bank.getAuthors().put(a.getId(), a);
			a.setAdmin(true);
		}else{
			if( loggedinuser == null || loggedinuser.isAdmin() == false ){
				return false;
			}else{
				bank.getAuthors().put(a.getId(), a);
			}
		}
    	authorWrapper.notifyObservers();
		setChanged(true);
		return true;
	}	
	/**
	 * Only builds the author, with id = largest author key + 1, storing the password exactly as
	 * given.
	 */
	public Author createNewAuthor(String name, String password){
		Author a = new Author();
		a.setName(name);
		a.setPasswd(password);
    	Set authorids = bank.getAuthors().keySet();
    	Iterator idit = authorids.iterator();
    	int maxid = 0;
    	while(idit.hasNext()){
    		int id = ((Integer)idit.next()).intValue();
    		if(maxid < id){
    			maxid = id;
    		}
    	}
    	a.setId(maxid+1);
		return a;
	}
	/**
	 * Admins cannot be removed, and null is refused. Both cases return false.
	 */
	public boolean removeAuthor(Author a){
		if( a == null ) return false;
		if( a.isAdmin() ) return false;
		int id = a.getId();
    	bank.getAuthors().remove(id);
		allwrappers.remove(a);
    	setChanged(true);
    	return true;
	}
	public ImageInfo getImageInfo(int imgid) {
		return bank.getImgs().get(imgid);
	}
	public UrlEntry getURLInfo(int urlid) {
		return bank.getUrls().get(urlid);
	}
	public StudyRef getStudyReference(int sid) {
		return bank.getStudyrefs().get(sid);
	}
	/**
	 * Looks the wrapper up by qid. On a miss it builds a new wrapper for the question without
	 * storing it, so separate calls can return different instances.
	 */
	public ObservableWrapper getQuestionWrapper(Question2 q){
		ObservableWrapper obs = hashMapQidWrapper.get(q.getQid());
		if(obs == null){
			obs = new ObservableWrapper();
			obs.set(q, ItemType.QUESTION);
		}
		return obs;
	}
	/**
	 * Caches one wrapper per object, so repeat calls share observers. Objects other than
	 * environments and questions get a wrapper with no value set, but it is still cached.
	 */
	public ObservableWrapper getWrapper(Object obj){//takes TestEnvironment/Question/Author
		ObservableWrapper obs = allwrappers.get(obj);
		if(obs == null){
			obs = new ObservableWrapper();
			if( obj instanceof TestEnvironment){
				obs.set(obj, ItemType.TESTENV);
			}else if( obj instanceof Question2){
				obs.set(obj, ItemType.QUESTION);
			}
			allwrappers.put(obj, obs);
		}
		return obs;
	}
	public List<String> validate(TestCriteria tc) {
		return bank.validate(tc);
	}
	public String getFullFilePathWithExtension() {
		return fullFilePathWithExtension;
	}
	public String getBankid() {
		return this.bank.getMetaData().getBankid();
	}
	public void setFullFilePathWithExtension(
			String fullFilePathWithExtension) {
		this.fullFilePathWithExtension = fullFilePathWithExtension;
	}
	/**
	 * The format follows the bank's viewer version. For example, "4.1" writes "1_3", while "3.5",
	 * a missing value or text that does not parse falls back to 3.0 and writes "1_2".
	 */
	public synchronized void save() throws Exception {
		double bankversion = 3.0;
		try{
			bankversion = Double.parseDouble(this.bank.getMetaData().getMinetsviewerversion());
		}catch(Exception exc){}
		if( bankversion  >= 4.0 ){
			BankStore.save(bank, fullFilePathWithExtension,"1_3");
		}else{
			BankStore.save(bank, fullFilePathWithExtension,"1_2");
		}
	}
	/**
	 * Writes to the given path with the same format rule as save, without changing the manager's
	 * own path.
	 */
	public synchronized void saveBakup(String fullFilePathWithExtension) throws Exception {
		double bankversion = 3.0;
		try{
			bankversion = Double.parseDouble(this.bank.getMetaData().getMinetsviewerversion());
		}catch(Exception exc){}
		if( bankversion  >= 4.0 ){
			BankStore.save(bank, fullFilePathWithExtension,"1_3");
		}else{
			BankStore.save(bank, fullFilePathWithExtension,"1_2");
		}
	}	
	/**
	 * The path is swapped before saving and put back if save throws, so a failed saveAs leaves the
	 * manager pointing at its old file.
	 */
	public synchronized void saveAs(String filename) throws Exception {
		String oldFullFilePathWithExtension = this.getFullFilePathWithExtension();
        this.fullFilePathWithExtension = filename;
        try{
        	save();
        }catch(Exception exc){
        	this.fullFilePathWithExtension = oldFullFilePathWithExtension;
        	throw exc;
        }
	}
	/**
	 * Static, so it is shared by every manager. Together with duplicateDone it lets
	 * saveDuplicateAs wait for its reload.
	 */
	private static Object duplicateLock = new Object();
	private static boolean duplicateDone = false;
	/**
	 * Reloads this manager's file from disk rather than copying the in-memory bank, so the copy
	 * holds what was last saved. It waits for the load callback, then points the copy at filename
	 * and saves it.
	 */
	public synchronized BankManager saveDuplicateAs(String filename) throws Exception {
		duplicateDone = false;
		BankManager copy = new BankManager(this.getFullFilePathWithExtension(), false, new LoadListener(){
			@Override
			public void progressed(int percentage) {}
			@Override
			public void done(BankStore bs) {
				synchronized(duplicateLock){
					duplicateDone = true;
					duplicateLock.notify();
				}
			}
		}, MainFrame.MAJORVERSION, MainFrame.MINORVERSION);
		// The flag is checked under the lock, so a done callback that fires before the wait is not
		// missed.
		synchronized(duplicateLock){
			if( duplicateDone == false ){
				duplicateLock.wait();
			}
		}
        copy.fullFilePathWithExtension = filename;
        copy.save();
        return copy;
	}	
	public boolean isChanged() {
		return changed;
	}
	/**
	 * Each call, including setChanged(false), recomputes the info matrix and notifies both the
	 * info matrix and question observers.
	 */
	public void setChanged(boolean changed){
		bank.computeInfoMatrix();//UPDATE THE INFOMATRIX TOO
		this.changed = changed;
		infomatrixWrapper.notifyObservers();
		questionsWrapper.notifyObservers();
	}
    /**
     * Removes only the last occurrence of value. For example, [3,5,3] without 3 gives [3,5]. A
     * null, empty or unmatched array comes back as the same reference, which removeURL and
     * removeImage rely on.
     */
    public int[] removeValue(int[] arr, int value) {
    	if(arr == null || arr.length == 0 ) return arr;
        int pos = -1;
        for(int i=0; i< arr.length; i++){
            if(arr[i] == value) pos  = i;
        }
        if(pos == -1) return arr;
        if(arr.length == 1) return new int[0];
        int[] arr2 = new int[arr.length-1];
        int j=0;
        for(int i=0; i< arr.length; i++){
            if(i != pos) arr2[j++] = arr[i];
        }
        return arr2;
    }	
	public ObservableWrapper getTestCriterias() {
		return this.testCrtWrapper;
	}
	public String getToughnessLabel() {
		return this.bank.getToughnessLabel();
	}
	public String getSectionLabel() {
		return this.bank.getSectionLabel();
	}	
	
	public ImageCache getLocalImageCache(){
		return localImageCache;
	}
	
    //Maps local image URLs to the images of the bank
	public static class ImageCache{
		private String bankId = "";
		private Hashtable urlCache = new Hashtable();
		public ImageCache() {
		}
		public Hashtable getCache(){
			return urlCache;
		}
		/**
		 * bankId is set before adding, because every key is built from it. Existing entries are
		 * not cleared first.
		 */
		public void init(String bankId, HashMap<Integer, ImageInfo> images){
			this.bankId = bankId;
			if(images == null) return;
			Iterator it = images.values().iterator();
			while(it.hasNext()){
				ImageInfo img = (ImageInfo)it.next();
				add(img);
			}
		}
		public String getLocalSrcString(ImageInfo img){
			return "http://image?bankid="+bankId + "&imageid=" + img.getId();
		}
		/**
		 * Returns the local URL string, or "INVALID URL" after printing the stack trace when
		 * decoding or URL building fails.
		 */
		public String add(ImageInfo img){
			try{
				String src = getLocalSrcString(img);
				ImageIcon ii = new ImageIcon(img.getData());
				URL localURL = new URL(src);
				Image value = ii.getImage();
				urlCache.put(localURL, value);
				return localURL.toExternalForm().toString();
			}catch(Exception exc){
				exc.printStackTrace();
			}
			return "INVALID URL";
		}		
		/**
		 * Returns the removed image, or null when it was not cached, or "INVALID URL" when the URL
		 * cannot be built.
		 */
		public Object remove(ImageInfo img){
			try{
				String src = getLocalSrcString(img);
				URL localURL = new URL(src);
				return urlCache.remove(localURL);
			}catch(Exception exc){
				exc.printStackTrace();
			}
			return "INVALID URL";
		}
	}	
	/**
	 * Appends the platform line separator after every line, including the last one, and closes the
	 * reader in every case.
	 */
	private static String readFile( String file ) throws IOException {
	    BufferedReader reader = new BufferedReader( new FileReader(file));
	    String line  = null;
	    StringBuilder stringBuilder = new StringBuilder();
	    String ls = System.getProperty("line.separator");
	    try {
	        while( ( line = reader.readLine() ) != null ) {
	            stringBuilder.append( line );
	            stringBuilder.append( ls );
	        }
	        return stringBuilder.toString();
	    } finally {
	        reader.close();
	    }
	}    
	public static void main(String[] args) throws Exception {
	}
	
	/**
	 * Collects the question ids of every criteria whose lower-cased name contains "last", "day"
	 * and "test" in any order, or contains "unique". For example, "Last-Day Test" and "uniqueSet"
	 * both match. Duplicates across criteria are kept.
	 */
	public ArrayList<String> getLastDayTestQuestions() {
		ArrayList<String> ret = new ArrayList<String>();
		Iterator it = this.bank.getTestcriteria().values().iterator();
		while(it.hasNext()){
			List tcs = (List)it.next();
			Iterator tcsit = tcs.iterator();
			while(tcsit.hasNext()){
				TestCriteria tc = (TestCriteria)tcsit.next();
				String tcname = tc.getName().toLowerCase();
				if( (tcname.indexOf("last")>-1 && tcname.indexOf("day")>-1 && tcname.indexOf("test")>-1)
					|| tcname.indexOf("unique")>-1 ){
					//It looks like this is a last day test
					//use this test's questions
					String[] qids = tc.getQuestionIds();
					if(qids != null && qids.length>0){
						ret.addAll(Arrays.asList(qids));
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Maps a study reference id to its data decoded as text. It holds only HTML or XML types.
	 */
	private HashMap<Integer, String> studyRefDataCache = new HashMap<Integer, String>();
	/**
	 * key is studyref_id + "_" + span id
	 * value is a String that is used as the replacement string
	 */
	private HashMap<String, String> expansionCache = new HashMap<String, String>();

	/**
	 * Expansion points are spans in html/xml study refs of the form
	 * <![CDATA[<span id="ID">content</span><span id="close_ID"/>]]>.
	 * Explanations link to them with <![CDATA[<a href="sref:STUDYREFID_ID">label</a>]]>.
	 */
	public void rebuildExpansionCaches(){
		// Rebuilds the expansion entries of each study reference id currently in the wrapper's
		// map.
		studyRefDataCache.clear();
		Iterator it = ((HashMap)this.getStudyrefs().getValue()).keySet().iterator();
		while(it.hasNext()){
			Integer studyref_id = (Integer)it.next();
			rebuildExpansionCache(studyref_id);
		}
	}

	/**
	 * Clears this study reference's entries, then, for htm, html or xml types, decodes the data
	 * with the platform charset and caches each span under "studyrefId_spanId". For example, study
	 * reference 12 with span "intro" gives key "12_intro".
	 */
	public void rebuildExpansionCache(Integer studyref_id){
		//1. Compute all the expansion links along with id
		//1.1 Clear the cache entries of this study ref
		clearExpansionEntries(studyref_id);
		studyRefDataCache.remove(studyref_id);
		//1.2 Get the doc
		StudyRef sr = (StudyRef)((HashMap)this.getStudyrefs().getValue()).get(studyref_id);
		// A missing or untyped study reference leaves its entries cleared.
		if(sr==null) return;
		if(sr.getType()==null) return;
		if(sr != null && 
			( sr.getType().toLowerCase().endsWith("htm") || sr.getType().toLowerCase().endsWith("html")
			|| sr.getType().toLowerCase().endsWith("xml") ) ){
			String doc = new String(sr.getData());
			studyRefDataCache.put(studyref_id, doc);
			
			//1.3 Loop over and collect all span content as strings and add to cache
	        Matcher m = allTagslookupP.matcher(doc);
	        while(m.find()){
	        	String span_id = m.group(1);
	        	String span_content = m.group(2);
	        	
				expansionCache.put(studyref_id+"_"+span_id, span_content);
				
				//Also look for nested ones
		        Matcher m2 = allTagslookupP.matcher(span_content);
		        while(m2.find()){
		        	String span_id2 = m2.group(1);
		        	String span_content2 = m2.group(2);
					expansionCache.put(studyref_id+"_"+span_id2, span_content2);
		        }
	        }
		}
	}

	/**
	 * The underscore in the prefix keeps id 1 from clearing keys of id 12, since "12_x" does not
	 * start with "1_".
	 */
	private void clearExpansionEntries(Integer studyref_id) {
		Iterator it = expansionCache.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			if( key.startsWith(studyref_id + "_") ){
				it.remove();
			}
		}
	}
	
	/**
	 * Returns the live map, so callers see later rebuilds and any change they make affects
	 * expansion.
	 */
	public HashMap<String, String> getExpansionCache(){
		return expansionCache;
	}
	
	/**
	 * @param sid studyref id 
	 * @param expid expansion point id
	 */
	public String getExpansionCache(int sid, String expid){
		return expansionCache.get(sid+"_"+expid);
	}

	/**
	 * Group 1 is the study reference id, group 2 is the span id and group 3 is the label. For
	 * example, <a href="sref:12_intro">see</a> gives 12, intro, see.
	 */
	public static final Pattern allExpansionPointsP = Pattern.compile("<a\\s+href=\\\"sref\\:(\\d+)_(\\S+)\\\">(.+?)</a>");
	
	/**
	 * DOTALL lets span content run across lines. The backreference ties the close marker to the
	 * same id as the opening span.
	 */
	private static Pattern allTagslookupP = Pattern.compile("<span\\s+id=\\\"(\\S+)\\\">(.*?)</span><span\\s+id=\\\"close_\\1\\\"/>", Pattern.MULTILINE|Pattern.DOTALL);

	/**
	 * One sref link found in a text, together with a pattern that matches exactly that link.
	 */
	private static class ExpansionTarget{
		int studyRefId;
		String tagName;
		String label;
		Pattern pattern;
		public ExpansionTarget(int studyRefId, String tagName, String label, Pattern pattern) {
			this.studyRefId = studyRefId;
			this.tagName = tagName;
			this.pattern = pattern;
		}		
	}

	/**
	 * Builds one target per link found. The span id and label are quoted, so regex characters in
	 * them match literally. A digit run too large for an int makes parseInt throw, and both
	 * callers catch that.
	 */
	public static ArrayList<ExpansionTarget> getExpansionTargets(String fullExplText){
		Matcher m = allExpansionPointsP.matcher(fullExplText);
		ArrayList<ExpansionTarget> ret = new ArrayList<ExpansionTarget>(4);
        int count = 0;
        while(m.find()){
            if( m.groupCount() != 3 ){continue;}
            String studyRefId = m.group(1);
            String tagName = m.group(2);
            String label = m.group(3);
            //pattern that matches exactly this link
            StringBuilder linkRegex = new StringBuilder("<a\\s+href=\\\"sref\\:").append(studyRefId).append("_").append(Pattern.quote(tagName)).append("\\\">").append(Pattern.quote(label)).append("</a>");
            ret.add(new ExpansionTarget(Integer.parseInt(studyRefId), tagName, label, Pattern.compile(linkRegex.toString(), Pattern.MULTILINE|Pattern.DOTALL)));
        }
        return ret;
	}
	
	/**
	 * Lists every link with no cached span as "id_span,", for example "12_intro,". It returns null
	 * when every link resolves, and includes a marker text if an exception occurs.
	 */
	public String validateExpansions(String fullExplText) {
		StringBuilder ret = new StringBuilder();
		try{
			
			ArrayList<ExpansionTarget> expTargets = getExpansionTargets(fullExplText);
	        for(ExpansionTarget eTarget : expTargets){
	            String replaceWith = expansionCache.get(eTarget.studyRefId+"_"+eTarget.tagName);
	            if(replaceWith==null){
	            	ret.append(eTarget.studyRefId+"_"+eTarget.tagName+",");
	            }
	        }
		}catch(Exception exc){
			ret.append("Exception in SRef");
			exc.printStackTrace();
		}
		return ret.length() == 0 ? null : ret.toString(); 
    }
	public String handleExpansion(String fullExplText) {
		return handleExpansion(expansionCache, fullExplText);
	}
    /**
     * Replaces each resolvable link with its span content. quoteReplacement keeps $ and \ literal,
     * and replaceAll handles repeats of the same link. Unresolved links stay as they are. After an
     * exception, the text replaced so far is returned.
     */
    public static String handleExpansion(HashMap<String, String> expansionCache, String fullExplText) {
    	try{
    		ArrayList<ExpansionTarget> expTargets = getExpansionTargets(fullExplText);
            for(ExpansionTarget eTarget : expTargets){
                String replaceWith = expansionCache.get(eTarget.studyRefId+"_"+eTarget.tagName);
                if(replaceWith != null){
                    fullExplText = eTarget.pattern.matcher(fullExplText).replaceAll(Matcher.quoteReplacement(replaceWith));
                }
            }
			
		}catch(Exception exc){
			exc.printStackTrace();
		}
		
		return fullExplText;
    }


	/**
	 * Inserts a new span right after the close marker of spanId, so it becomes a sibling rather
	 * than a child. For example, "...<span id="close_a"/>" gains "<span id="b">x</span><span
	 * id="close_b"/>" after it. studyRefId must name an existing study reference.
	 */
	public void addExpansionPoint(int studyRefId, String spanId, String newSpanId, String spanContent)
			throws Exception {
		StudyRef sref = (StudyRef)((HashMap)this.getStudyrefs().getValue()).get(studyRefId);
		if(sref.getType()==null){
			System.out.println(sref);
			throw new Exception("This Study Ref data has no type. Data can be added only to html or xml type.");
		}
		if( sref != null && 
				( sref.getType().toLowerCase().endsWith("htm") || sref.getType().toLowerCase().endsWith("html")
				|| sref.getType().toLowerCase().endsWith("xml") ) ){
			String doc = new String(sref.getData());
			
			//find closing part of spanId
			Pattern closertagP = Pattern.compile("<span\\s+id=\\\"close_"+Pattern.quote(spanId)+"\\\"/>");
			Matcher m = closertagP.matcher(doc);
			if(m.find()){
				int spanClosePosition = m.end();//here is the point we want to insert this new id
				StringBuilder newDoc = new StringBuilder(doc.substring(0, spanClosePosition))
					.append("<span id=\""+newSpanId+"\">")
					.append(spanContent)
					.append("</span><span id=\"close_"+newSpanId+"\"/>")
					.append(doc.substring(spanClosePosition));
				System.out.println(newDoc);
				// Stores the edited text with the platform charset, then rebuilds this study
				// reference's cache so the new span resolves at once.
				sref.setData(newDoc.toString().getBytes());
				rebuildExpansionCache(sref.getId());
			}else{
				throw new Exception("Could not find <span id=\"close_"+spanId+"\"/>");				
			}
		}else{
			throw new Exception("This Study Ref's data type is " + sref.getType() + ". Data can be added only to html or xml type.");
		}
	}


	/**
	 * Deletes the whole span, including its content, any nested spans and its close marker, and
	 * then rebuilds the cache. Links to the removed ids no longer resolve.
	 */
	public void removeExpansionPoint(int studyRefId, String spanId)
			throws Exception {
		StudyRef sref = (StudyRef)((HashMap)this.getStudyrefs().getValue()).get(studyRefId);
		if(sref.getType()==null){
			System.out.println(sref);
			throw new Exception("This Study Ref data has no type. Data can be removed only from html or xml type.");
		}
		if( sref != null && 
				( sref.getType().toLowerCase().endsWith("htm") || sref.getType().toLowerCase().endsWith("html")
				|| sref.getType().toLowerCase().endsWith("xml") ) ){
			String doc = new String(sref.getData());
			
	        Pattern spanP = Pattern.compile("<span\\s+id=\\\""+Pattern.quote(spanId)+"\\\">(.*?)</span><span\\s+id=\"close_"+Pattern.quote(spanId)+"\"/>", Pattern.MULTILINE|Pattern.DOTALL);
	        Matcher m = spanP.matcher(doc);
	        if(m.find()){
	        	
				int spanContentStart = m.start();
				int spanContentEnd = m.end();
				StringBuilder newDoc = 
					new StringBuilder(doc.substring(0, spanContentStart))
					.append(doc.substring(spanContentEnd));
				System.out.println(newDoc);
				sref.setData(newDoc.toString().getBytes());
				rebuildExpansionCache(sref.getId());
			}else{
				throw new Exception("Could not find <span id=\""+spanId+"\"/>");				
			}
		}else{
			throw new Exception("This Study Ref's data type is " + sref.getType() + ". Data can be removed only from html or xml type.");
		}
	}


	/**
	 * Passes every explanation and its HTML flag through WebUtils.stripVideoNote and stores the
	 * result. It does not call setChanged.
	 */
	public void removeAdLinksFromExpls() {
		Iterator it = bank.getQuestions().values().iterator();
		while(it.hasNext()){
			Question2 q = (Question2)it.next();
			q.setExplanation(
					WebUtils.stripVideoNote(q.isExplHTML(),
					q.getExplanation()));
		}
	}
	
}
