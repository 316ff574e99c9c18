package app.transit;

import java.util.Comparator;

public class IndexComparator implements Comparator {


    public IndexComparator(Route _r) {
    }


	@Override
	public int compare(Object arg0, Object arg1) {
		// Ascending by minutes; subtraction can overflow on extreme values.
		return ((Route.Departure2)arg0).minutes - ((Route.Departure2)arg1).minutes;
	}

}
