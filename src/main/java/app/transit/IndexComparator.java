package app.transit;

import java.util.Comparator;

public class IndexComparator implements Comparator {


    public IndexComparator(Route _r) {
    }


	@Override
	public int compare(Object arg0, Object arg1) {
		// Ascending by index; subtraction can overflow on extreme values.
		return ((Route.Departure2)arg0).index - ((Route.Departure2)arg1).index;
	}

}
