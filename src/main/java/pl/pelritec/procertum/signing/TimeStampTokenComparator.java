/*
 * Orders time-stamp tokens by the generation time in their TSTInfo, earliest first. compare casts
 * both arguments, so elements that are not tokens throw ClassCastException.
 */
package pl.pelritec.procertum.signing;

import iaik.tsp.TimeStampToken;

import java.util.Comparator;

class TimeStampTokenComparator implements Comparator {

	public int compareGenTime(TimeStampToken dateToken1,
			TimeStampToken dateToken2) {
		return dateToken1.getTSTInfo().getGenTime().compareTo(dateToken2.getTSTInfo().getGenTime());
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareGenTime((TimeStampToken)arg0, (TimeStampToken) arg1);
	}

}
