/*
 * Checks day counting, year fractions and the payment-date search of a business calendar through
 * the London calendar. Dates are built at local midnight, and one test switches the default time
 * zone to London to check counts across the spring clock change.
 */
package syvodex.lib.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.cities.LondonBusinessCalendar;

class AbstractBusinessCalendarTest {
	private final BusinessCalendar london = LondonBusinessCalendar.getInstance();

	private static Date date(int year, int month, int day){
		// Months are zero-based in GregorianCalendar, hence month - 1; the time is midnight in the
		// default time zone.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Date at(int year, int month, int day, int hour){
		return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
	}

	@Test
	void dayCounts(){
		// 2024 is a leap year, so the full year counts 366 days.
		assertEquals(366, london.daysBetween(date(2024, 1, 1), date(2025, 1, 1)));
		// Thursdays from 23 March to 9 April 2001: 29 March and 5 April
		assertEquals(2, london.daysOfWeekBetween(Calendar.THURSDAY, date(2001, 3, 23), date(2001, 4, 9)));
		// After Thursday 28 March 2024: Good Friday, weekend, Easter Monday, then Tuesday
		assertEquals(1, london.workingDaysBetween(date(2024, 3, 28), date(2024, 4, 2)));
		// Morning to afternoon of the same working day
		assertEquals(0, london.workingDaysBetween(at(2024, 4, 2, 9), at(2024, 4, 2, 17)));
	}

	@Test
	void yearFractions(){
		// January to June 2024 is 31+29+31+30+31+30 = 182 days, over the 366 days of that year.
		assertEquals(182.0 / 366, london.yearsBetween(date(2024, 1, 1), date(2024, 7, 1)), 1e-12);
		assertEquals(100.0 * 182 / 366, london.daysBetweenAsPercentAtYear(date(2024, 1, 1), date(2024, 7, 1)), 1e-10);
		// 365 days over the years 2024 (366 days) and 2025 (365 days)
		assertEquals(2.0 * 365 / 731, london.yearsBetween(date(2024, 2, 29), date(2025, 2, 28)), 1e-12);
	}

	@Test
	void paymentDateSearch(){
		Date[] dates = {date(2024, 1, 15), date(2024, 4, 15), date(2024, 7, 15), date(2024, 10, 15)};
		// 1 May falls between 15 April (index 1) and 15 July (index 2); a date equal to a payment
		// date gives that same index both ways, and dates outside the array give the last or first
		// index.
		assertEquals(1, london.previousPaymentDate(dates, date(2024, 5, 1)));
		assertEquals(2, london.nextPaymentDate(dates, date(2024, 5, 1)));
		assertEquals(2, london.previousPaymentDate(dates, date(2024, 7, 15)));
		assertEquals(2, london.nextPaymentDate(dates, date(2024, 7, 15)));
		assertEquals(3, london.previousPaymentDate(dates, date(2024, 12, 1)));
		assertEquals(0, london.nextPaymentDate(dates, date(2024, 1, 1)));
	}

	@Test
	void endBeforeStartIsRejected(){
		assertThrows(IllegalArgumentException.class,
			() -> london.daysBetween(date(2024, 2, 1), date(2024, 1, 1)));
	}

	@Test
	void daysAcrossClockChanges(){
		// The default zone is global to the JVM, so it is restored in finally for the tests that
		// follow.
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
			// From midnight 1 March to midnight 1 April is 743 hours, because 31 March has only
			// 23; dividing by 24 and truncating would give 30, but 31 is expected.
			assertEquals(31, london.daysBetween(date(2024, 3, 1), date(2024, 4, 1)));
			// Clocks go forward on Sunday 31 March 2024
			assertEquals(1, london.daysOfWeekBetween(Calendar.TUESDAY, date(2024, 3, 27), date(2024, 4, 6)));
			assertEquals(1, london.daysOfWeekBetween(Calendar.MONDAY, date(2024, 3, 30), date(2024, 4, 1)));
			assertEquals(2, london.daysOfWeekBetween(Calendar.TUESDAY, date(2024, 3, 29), date(2024, 4, 9)));
			Date[] noon = {at(2024, 3, 1, 12), at(2024, 3, 31, 12), at(2024, 4, 30, 12)};
			assertEquals(1, london.nextPaymentDate(noon, date(2024, 3, 31)));
			Date[] midnight = {date(2024, 3, 1), date(2024, 3, 31), date(2024, 4, 30)};
			assertEquals(1, london.previousPaymentDate(midnight, at(2024, 3, 31, 12)));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
