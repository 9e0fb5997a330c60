/*
 * Adapts one Map entry to the property sheet's Property interface: readFromObject copies the map's
 * value under name into value, setValue changes it and notifies the single listener, and
 * writeToObject puts it back under the same name. Only setValue notifies; reading from the map or
 * assigning the public value field directly does not.
 */
package app.core;

import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

//A property sheet entry whose value is read from and written to a Map under its name.
public class PropertyItem implements Property{
	private String name;
	private String category;
	private String displayName;
	private String shortDescription;
	private Class type;
	/**
	 * Only one listener is kept at a time.
	 */
	private PropertyChangeListener listener;
	private boolean editable = true;
	public Object value;
	public Property getParentProperty(){
	    return null;
	}
	
	public Property[] getSubProperties(){
	    return null;
	}
	
	/**
	 * Returns null instead of throwing when Object.clone fails.
	 */
	public Object clone(){
        try {
            return super.clone();
        } catch (Exception e) {
            return null;
        }
	}

	
	/**
	 * Items start editable; type stays null until setType is called.
	 */
	public PropertyItem(String n, String c, String d, String s){
		setName(n);
		this.category = c;
		this.displayName = d;
		this.shortDescription = s;
	}
	
	public PropertyItem(String n, String c, String d, String s, boolean editable){
		setName(n);
		this.category = c;
		this.displayName = d;
		this.shortDescription = s;
		this.editable = editable;
	}
	
	/**
	 * Replaces any earlier listener rather than adding a second one.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		this.setListener(l);
	}

	/**
	 * Clears the listener only when the same instance is passed.
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		if(this.getListener() == l){
			this.setListener(null);
		}
	}

	/**
	 * A target that is not a Map throws ClassCastException, which is printed and leaves the target
	 * unchanged.
	 */
	public void writeToObject(Object obj) {
		try{
			((Map)obj).put(name, value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void readFromObject(Object obj) {
		try{
			value =  ((Map)obj).get(this.name);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the listener.
	 */
	public PropertyChangeListener getListener() {
		return listener;
	}

	/**
	 * @param listener The listener to set.
	 */
	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public Object getValue(){
		return value;
	}

	/**
	 * The event is fired even when the new value equals the old one.
	 */
	public void setValue(Object o){
		Object old = this.value;
		this.value = o;
		if(listener != null) listener.propertyChange(new PropertyChangeEvent(this, name, old, o));
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	
}
