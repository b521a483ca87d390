/*
 * Checks Interest on a principal of 100: discrete, periodic and continuous compounding,
 * conversions between a periodic and a continuous rate both ways, and conversion to an effective
 * rate. A round trip and equal growth at equivalent rates confirm that the conversions are
 * inverses. A date test runs through the default business calendar.
 */
package syvodex.lib.finance.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.cities.DefaultBusinessCalendar;

/**
 * Deposits of 100 and rate conversions: 12% compounded monthly is 1% a month.
 */
class InterestTest {
	private final Interest interest = new Interest();

	@Test
	void depositsAndRateConversions() throws Exception {
		// Annual compounding over two years: 100 * 1.05^2 = 110.25.
		assertEquals(110.25, interest.deposit(0.05, 2, 100), 1e-9);
		assertEquals(100 * Math.pow(1.01, 12), interest.depositCompounded(0.12, 12, 1, 100), 1e-9); // 112.68
		assertEquals(100 * Math.exp(0.1), interest.depositContinuouslyCompounded(0.05, 2, 100), 1e-9);
		// 12 * ln(1.01) = 0.11940 grows money as fast as 12% compounded monthly.
		double continuous = interest.interestCompoundToContinuous(0.12, 12);
		assertEquals(12 * Math.log(1.01), continuous, 1e-12);
		// Converting back must return 0.12 to within 1e-12.
		assertEquals(0.12, interest.interestContinuousToCompound(continuous, 12), 1e-12);
		// Equivalent rates grow a deposit alike.
		assertEquals(interest.depositCompounded(0.12, 12, 3, 100), interest.depositContinuouslyCompounded(continuous, 3, 100), 1e-9);
		// Twelve monthly periods at 0.12 / 12 give an effective annual rate of 1.01^12 - 1 =
		// 0.12683.
		assertEquals(Math.pow(1.01, 12) - 1, interest.interestPeriodConversion(12, 1, 0.12), 1e-12);
	}

	@Test
	void depositsByDatesOnACalendar() throws Exception {
		Date start = new GregorianCalendar(2023, 0, 1).getTime(), end = new GregorianCalendar(2023, 2, 1).getTime();
		// 59 days over 365 at 5% continuous gives 100 * e^(0.05 * 0.1616) = 100.81.
		assertEquals(100 * Math.exp(0.05 * 59 / 365),
				interest.depositContinuouslyCompounded(0.05, start, end, 100, DefaultBusinessCalendar.getInstance()), 1e-9);
		// Swapped dates must throw before any growth is computed.
		assertThrows(IllegalArgumentException.class,
				() -> interest.deposit(0.05, end, start, 100, DefaultBusinessCalendar.getInstance()));
	}
}
