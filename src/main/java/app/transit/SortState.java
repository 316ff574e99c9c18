/*
 * Holds the order, sign and text that ListMerger reads and changes.
 */
package app.transit;

public class SortState {
    
	public int order;
	public int sign;
	public String text;

}
