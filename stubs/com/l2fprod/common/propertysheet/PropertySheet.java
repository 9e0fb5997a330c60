package com.l2fprod.common.propertysheet;

/**
 * Stand-in for the l2fprod property sheet's view modes, which no registry here serves.
 */
public interface PropertySheet {

	/** Rows are ordered by their category. */
	public static final int VIEW_AS_CATEGORIES = 1;
}
