package app.transit;

import java.util.Comparator;

public class NameComparator implements Comparator {


    public NameComparator(Route _r) {
    }


	@Override
	public int compare(Object arg0, Object arg1) {
		Integer group0 = ((Route.Departure2)arg0).group;
		Integer group1 = ((Route.Departure2)arg1).group;
		// Compares day groups as decimal text without case, so 10 sorts before 9. A null
		// group throws.
		return group0.toString().compareToIgnoreCase(group1.toString());
	}

}
