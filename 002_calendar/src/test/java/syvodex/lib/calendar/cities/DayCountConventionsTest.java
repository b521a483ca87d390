/*
 * Checks day counts under the US and European 30/360 conventions and under actual/actual.
 */
package syvodex.lib.calendar.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DayCountConventionsTest {
	private static Date date(int year, int month, int day){
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	@Test
	void thirtyThreeSixty(){
		// US: day 31 of the end becomes 30 only after a start on day 30 or 31
		assertEquals(76, DayCountConventions.daysBetween(date(2024, 1, 15), date(2024, 3, 31), DayCountConventions.US_30_360));
		// Start day 31 becomes 30, so end day 31 also becomes 30, and two months of 30 days give
		// 60; with start day 15 the end stays 31, giving 60 + 16 = 76.
		assertEquals(60, DayCountConventions.daysBetween(date(2024, 1, 31), date(2024, 3, 31), DayCountConventions.US_30_360));
		// European: day 31 of the end always becomes 30
		assertEquals(75, DayCountConventions.daysBetween(date(2024, 1, 15), date(2024, 3, 31), DayCountConventions.EUROPE_30_360));
	}

	@Test
	void actualActualCountsCalendarDays(){
		// Actual days: 31 from 15 January to 15 February, then 29 in leap-year February, 60 in
		// all.
		assertEquals(60, DayCountConventions.daysBetween(date(2024, 1, 15), date(2024, 3, 15), DayCountConventions.ACTUAL_ACTUAL));
		// A null convention is expected to count actual days as well.
		assertEquals(366, DayCountConventions.daysBetween(date(2024, 1, 1), date(2025, 1, 1), null));
	}
}
