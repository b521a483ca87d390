/*
 * Checks the static conversions that take a calendar by name, and accrued interest under
 * actual/actual.
 */
package syvodex.lib.calendar.cities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class BusinessCalendarTimeConversionsTest {
	private static Date date(int year, int month, int day){
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	@Test
	void conversionsByCalendarName(){
		assertEquals(182.0 / 366, BusinessCalendarTimeConversions.yearsBetweenAsDouble(date(2024, 1, 1), date(2024, 7, 1), "London"), 1e-12);
		// From 1 January 2020 to 1 June 2023 is three years and five months; the integer form
		// keeps the whole 3.
		assertEquals(3, BusinessCalendarTimeConversions.yearsBetweenAsInteger(date(2020, 1, 1), date(2023, 6, 1), "Tokyo"));
		assertEquals(366.0, BusinessCalendarTimeConversions.daysBetweenAsDouble(date(2024, 1, 1), date(2025, 1, 1), "New York"));
		// 2023 has 365 days: 1 January to 2 July is 182 days, to 31 December 364.
		assertArrayEquals(new double[] {182.0 / 365, 364.0 / 365},
			BusinessCalendarTimeConversions.yearsBetweenAsDoubleArray(date(2023, 1, 1),
				new Date[] {date(2023, 7, 2), date(2023, 12, 31)}, "DEFAULT"), 1e-12);
	}

	@Test
	void accruedInterest(){
		// 91 of the period's 182 actual days have passed: half the period's fraction 0.5 accrues
		Date[] coupons = {date(2024, 7, 15), date(2025, 1, 15)};
		// The expected value is the 5.0 argument less the 0.25 accrued.
		assertEquals(5.0 - 0.25, BusinessCalendarTimeConversions.accruedInterest(5.0, date(2024, 1, 15), null,
			date(2024, 4, 15), coupons, null, new double[] {0.5, 0.5}, DayCountConventions.ACTUAL_ACTUAL), 1e-12);
	}
}
