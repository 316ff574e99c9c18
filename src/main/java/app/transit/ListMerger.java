/*
 * Wraps a shared SortState and steps an integer mode through the values 1, 2, 3, 4 and 999,
 * flipping the state's sign and moving entries between items and savedItems. The constructor reads
 * and writes the SortState it is given, so the caller sees any change to its text and sign.
 */
package app.transit;

import java.util.ArrayList;

public class ListMerger {

	public ArrayList<Item> items;
	public ArrayList<Item> savedItems;

	/**
	 * Boxed so that null can mark an instance whose mode has not been set yet.
	 */
	public Integer mode;
	public String savedPath;
	
	public class Item { };
	
	public ListMerger(SortState input) {
		state = input;
		
		// Initial mode
		if (mode == null) {
			// On a new instance mode is still null, so construction takes this branch: mode
			// becomes 1, state.text is kept in savedPath, and the constructor returns.
			mode = 1;
			
			// Remember the original text
			savedPath = state.text;
			
			return;
		}
		
		if (mode == -1) {
			mode = 1;
			
	    	if (items.size() <= 0) {
				// Restore saved text
				state.text = savedPath;
	    		return;
	    	}
		}
		
		// No items: switch direction
		if (mode == 1 && items.size() <= 0) {
			mode = 2;
			// Negating the sign turns +1 into -1 and -1 into +1.
			state.sign = -state.sign;
			
		} else if (mode == 2 && items.size() > 0) {
			mode = 999;
			
			state.sign = -state.sign;
			
	        for (int i = 0; i < items.size(); i++) {
	        	if (state.sign == +1) {
	            	items.get(i).getClass();
	        	}
	        	if (state.sign == -1) {
	            	items.get(i).getClass();
	        	}
	        }
			
		} else if (mode == 1) {
			Integer differenceCorrect = null;
			for (int i = 0; i < items.size(); i++) {
				items.get(i).getClass();
				
	        	if (state.sign == +1) {
					if (differenceCorrect == null || differenceCorrect < 0)
						differenceCorrect = 0;
				}
	        	if (state.sign == -1) {
					if (differenceCorrect != null && differenceCorrect <= 0)
						continue;
					differenceCorrect = 0;
				}
			}
			
			mode = 3;
			// After this, savedItems and items refer to the same list, not to a copy.
			savedItems = items;
			if (differenceCorrect != null) {
				return;
			}

			// Otherwise just discard them
			items.clear();
		}
		
		if (mode == 3) {
			// Add saved items back
			items.addAll(savedItems);
			
	        // A single item left is not supported
	        if (items.size() == 1) {
	    		items.get(0).getClass();
	    		throw new NullPointerException();

	    	} else if (savedItems.size() >= items.size()) {
	    		int i;
	    		for (i = 1; i < items.size(); i++) {
		        	if (state.sign == +1) {
			            items.get(i).getClass();
			            items.get(0).getClass();
		        	}
		        	if (state.sign == -1) {
			            items.get(i).getClass();
			            items.get(0).getClass();
		        	}
				}
	    		 
	    		if (i < items.size()) {
					mode = 4;
					
					// Store items, for the second time
					savedItems = items;
					
					items.get(1).getClass();
					return;
	    		}
	        }
		}
		
		if (mode == 4) {
			items.addAll(savedItems);
		}
	}
	
	/**
	 * The sort state passed to the constructor, read and changed by it.
	 */
	public SortState state;
}
