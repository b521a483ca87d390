/*
 * Checks known holidays and working days of the London, New York, Tokyo and default calendars, the
 * next-working-day and next-holiday searches around Easter, and Tokyo's one-off dates and its
 * moved Marine Day.
 */
package syvodex.lib.calendar.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.BusinessCalendar;

class CityCalendarsTest {
	private static Date date(int year, int month, int day){
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	@Test
	void holidaysOfEachCalendar(){
		BusinessCalendar london = LondonBusinessCalendar.getInstance();
		assertTrue(london.isHoliday(date(2024, 3, 29)));     // Good Friday
		assertTrue(london.isHoliday(date(2024, 4, 1)));      // Easter Monday
		assertTrue(london.isWorkingDay(date(2024, 4, 2)));
		assertTrue(london.isHoliday(date(2021, 12, 27)));    // Christmas on a Saturday
		assertTrue(london.isHoliday(date(2021, 12, 28)));    // Boxing Day on a Sunday
		assertTrue(london.isWorkingDay(date(2021, 12, 29)));
		// The default calendar has no Good Friday holiday, but Saturday 30 March counts as a
		// holiday.
		assertTrue(DefaultBusinessCalendar.getInstance().isWorkingDay(date(2024, 3, 29)));
		assertTrue(DefaultBusinessCalendar.getInstance().isHoliday(date(2024, 3, 30)));
		BusinessCalendar newYork = NewYorkBusinessCalendar.getInstance();
		assertTrue(newYork.isHoliday(date(2024, 11, 28)));   // Thanksgiving
		assertTrue(newYork.isWorkingDay(date(2024, 11, 21)));
		BusinessCalendar tokyo = TokyoBusinessCalendar.getInstance();
		// vernalEquinox(2024) gives 20.8431 + 0.242194*44 - 11, about 20.50, truncated to 20.
		assertTrue(tokyo.isHoliday(date(2024, 3, 20)));      // vernal equinox
		assertTrue(tokyo.isWorkingDay(date(2024, 3, 21)));
		// autumnalEquinox(2024) gives about 22.90, so 22 September, a Sunday; the holiday is
		// expected on Monday 23.
		assertTrue(tokyo.isHoliday(date(2024, 9, 23)));      // autumnal equinox on Sunday 22nd
		assertTrue(tokyo.isWorkingDay(date(2024, 9, 24)));
	}

	@Test
	void nextWorkingDayAndNextHolidaySkipEaster(){
		BusinessCalendar london = LondonBusinessCalendar.getInstance();
		// After Thursday 28 March come Good Friday, the weekend and Easter Monday 1 April, so the
		// first working day is Tuesday 2 April.
		assertEquals(date(2024, 4, 2), london.nextWorkingDay(date(2024, 3, 28)));
		assertEquals(date(2024, 3, 29), london.nextHoliday(date(2024, 3, 28)));
		assertEquals(date(2024, 3, 20), TokyoBusinessCalendar.getInstance().nextHoliday(date(2024, 3, 19)));
	}

	@Test
	void tokyoPastEventsAndMarineDay(){
		BusinessCalendar tokyo = TokyoBusinessCalendar.getInstance();
		assertTrue(tokyo.isHoliday(date(1959, 4, 10)));
		assertTrue(tokyo.isHoliday(date(1989, 2, 24)));
		assertTrue(tokyo.isHoliday(date(1990, 11, 12)));
		assertTrue(tokyo.isHoliday(date(1993, 6, 9)));
		// The same day a month later is not a holiday, so only the listed date itself is expected
		// to be one.
		assertFalse(tokyo.isHoliday(date(1993, 7, 9)));
		assertTrue(tokyo.isHoliday(date(2000, 7, 20)));      // Marine Day 1996-2002
		assertTrue(tokyo.isHoliday(date(2023, 7, 17)));      // third Monday of July
		// 20 July no longer counts in 2023, once the holiday is on the third Monday.
		assertFalse(tokyo.isHoliday(date(2023, 7, 20)));
	}
}
