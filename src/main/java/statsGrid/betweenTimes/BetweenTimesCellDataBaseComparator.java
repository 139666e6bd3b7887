package statsGrid.betweenTimes;

import java.util.Comparator;

import statsGrid.CellDataBase;

/**
 * Orders stats grid cells by their own comparison, so region cells (compared by start record) sort
 * as well as value cells; empty cells sort first.
 */
public class BetweenTimesCellDataBaseComparator implements Comparator<CellDataBase> {

	@Override
	public int compare(CellDataBase o1, CellDataBase o2) {
		if (o1 == null || o2 == null) {
			// One null gives -1 or 1 so the null comes first. Two nulls compare equal.
			return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		}
		return o1.compareTo(o2);
	}
}
