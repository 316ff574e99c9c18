package app.transit;

import java.util.Comparator;

public class NameComparator implements Comparator {


    public NameComparator(Route _r) {
    }


	@Override
	public int compare(Object arg0, Object arg1) {
		Integer dest0 = ((Route.Departure2)arg0).group;
		Integer dest1 = ((Route.Departure2)arg1).group;
		// Compares day groups as decimal text without case, so 10 sorts before 9. A null
		// group throws.
		return dest0.toString().compareToIgnoreCase(dest1.toString());
	}

}
