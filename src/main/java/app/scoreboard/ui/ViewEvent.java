/*
 * Carries one UI event between views: what happened (type), the item type it concerns, the view it
 * came from, the source object, an observable extra and a free-form payload. Every field is public
 * and mutable. The shorter constructors leave the fields they omit null, and toString shows only
 * type, section and payload.
 */
package app.scoreboard.ui;

public class ViewEvent {
	public enum ViewEventType{
		QP_EDIT_SECTION,
		QP_EDIT_QID,
		ADD_TO_PROGRESSREPORT,
		REMOVE_FROM_PROGRESSREPORT,
		NEW,
		DELETE,
		EDIT,
		OPEN,
		SAVE,
		SAVEAS,
		CHANGE_WORK_FOLDER,
		CHECK_FOR_BANK_UPDATE,
		CONTINUETEST,
		MODEL_UPDATED,
		SAVEBAKUP,
		SYNCHWEB,
		TESTFINISHED,
		RECOMPUTEPR
	}
	public ViewPanel view;
	public ObservableWrapper extra;
	public Object source;
	public Object payload;
	public ViewEventType type;
	public ItemType section;
	/**
	 * Leaves every field null; callers set the public fields directly.
	 */
	public ViewEvent(){
		
	}
	public ViewEvent(ViewEventType type,ItemType section,ViewPanel view,Object source, ObservableWrapper extra,Object payload)
	{
		   this.type = type;
		   this.view = view;
		   this.source = source;
		   this.extra = extra;
		   this.payload = payload;
		   this.section = section;
	 }	
	public ViewEvent(ViewEventType type,ItemType section,ViewPanel view,Object source)
	{
		   this.type = type;
		   this.view = view;
		   this.source = source;
		   this.section = section;
	 }
	public ViewEvent(ViewEventType type,ItemType section,ViewPanel view)
	{
		   this.type = type;
		   this.view = view;
		   this.section = section;
	 }
	public String toString(){
		String out = "[ETSViewEvent : " + type + ", " + section + ", " + payload;
		out += "]";
		return out;
	}
}
