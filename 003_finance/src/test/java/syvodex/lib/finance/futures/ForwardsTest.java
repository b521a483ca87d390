/*
 * Checks Forwards against hand-computed numbers: long and short payoffs at delivery, then the
 * values of long, short and currency forwards, first for a year fraction and then for two dates on
 * the default business calendar. The value helper supplies every expected value, and each short
 * value is expected to be its negative. The date test also expects dates given in reverse order to
 * be refused.
 */
package syvodex.lib.finance.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.DefaultBusinessCalendar;

/**
 * Forward payoffs and values S e^(-rT) - I e^(-qT), by year fraction and by dates on a calendar.
 */
class ForwardsTest {
	private final Forwards forwards = new Forwards();
	private final BusinessCalendar calendar = DefaultBusinessCalendar.getInstance();

	/**
	 * GregorianCalendar counts months from 0, so month - 1 lets callers write calendar months as 1
	 * to 12.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * Expected value for spot 100, second amount 90, rates 5% and 3%; for one year it is 95.123 -
	 * 87.340 = 7.78.
	 */
	private static double value(double years) {
		return 100 * Math.exp(-0.05 * years) - 90 * Math.exp(-0.03 * years);
	}

	@Test
	void payoffsAndValuesByYearFraction() throws Exception {
		// Delivery at 100 on a forward struck at 105: 10 units of size 50.
		assertEquals(2500, forwards.forwardLongPayOff(100, 105, 10, 50), 1e-9);
		assertEquals(-2500, forwards.forwardShortPayOff(100, 105, 10, 50), 1e-9);
		assertEquals(value(1), forwards.longForward(100, 90, 0.05, 0.03, 1), 1e-12); // 7.78
		assertEquals(-value(1), forwards.shortForward(100, 90, 0.05, 0.03, 1), 1e-12);
		assertEquals(value(1), forwards.forwardOnCurrencies(100, 90, 0.05, 0.03, 1), 1e-12);
	}

	@Test
	void valuesByDatesOnACalendar() throws Exception {
		// 59 days of the 365 of 2023
		Date start = date(2023, 1, 1), end = date(2023, 3, 1);
		// 1 January to 1 March 2023 is 31 + 28 = 59 days, so the calendar is expected to give a
		// year fraction of 59 / 365 = 0.1616.
		assertEquals(value(59.0 / 365), forwards.longForward(100, 90, 0.05, 0.03, start, end, calendar), 1e-12);
		assertEquals(-value(59.0 / 365), forwards.shortForward(100, 90, 0.05, 0.03, start, end, calendar), 1e-12);
		// An end before the start must throw rather than give a negative year fraction.
		assertThrows(IllegalArgumentException.class, () -> forwards.longForward(100, 90, 0.05, 0.03, end, start, calendar));
	}
}
