package app.transit;

import java.util.Comparator;

public class NameComparator implements Comparator {


    public NameComparator(Route _r) {
    }


	@Override
	public int compare(Object arg0, Object arg1) {
		Integer dest0 = ((Route.Departure2)arg0).destination;
		Integer dest1 = ((Route.Departure2)arg1).destination;
		// Compares destinations as decimal text without case, so 10 sorts before 9. A null
		// destination throws.
		return dest0.toString().compareToIgnoreCase(dest1.toString());
	}

}
