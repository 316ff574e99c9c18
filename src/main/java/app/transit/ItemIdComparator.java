package app.transit;

import java.util.Comparator;

public class ItemIdComparator implements Comparator {


    public ItemIdComparator(DatabaseHelper db) {
    }

    
    @Override
	public int compare(Object arg0, Object arg1) {
        int a = ((Route.Departure) arg0).time;
        int b = ((Route.Departure) arg1).time;
        // Ascending by time. Comparing instead of subtracting cannot overflow.
        return a > b ? +1 : a == b ? 0 : -1;
	}
	
}
