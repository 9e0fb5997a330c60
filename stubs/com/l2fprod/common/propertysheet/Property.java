package com.l2fprod.common.propertysheet;

/**
 * Stand-in for the l2fprod property sheet's Property, which no registry here serves: one row of
 * a PropertySheetPanel, with only the members the project and the sheet call.
 */
public interface Property {

	public String getName();

	public String getCategory();

	public String getDisplayName();

	public String getShortDescription();

	public Class getType();

	public Object getValue();

	public void setValue(Object value);

	public boolean isEditable();

	public void readFromObject(Object object);

	public void writeToObject(Object object);
}
