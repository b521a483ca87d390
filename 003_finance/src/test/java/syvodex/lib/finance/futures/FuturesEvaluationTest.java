/*
 * Checks FuturesEvaluation on spot 100, rate 5% and one year: the plain carry price, a price net
 * of cash income, and prices where a dividend yield, index yield or foreign rate lowers the carry.
 * It also checks gearing and a price taken over two calendar dates.
 */
package syvodex.lib.finance.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.cities.DefaultBusinessCalendar;

/**
 * Futures prices by cost of carry F = (S - I) e^((r - q) T): spot 100, rate 5%, one year.
 */
class FuturesEvaluationTest {
	private final FuturesEvaluation evaluation = new FuturesEvaluation();

	@Test
	void costOfCarryPricesAndGearing() throws Exception {
		assertEquals(100 * Math.exp(0.05), evaluation.futuresPriceNoIncome(100, 0.05, 1), 1e-9); // 105.13
		// The income of 5 comes off the spot before growing: 95 * e^0.05 = 99.87.
		assertEquals(95 * Math.exp(0.05), evaluation.futuresPriceWithIncome(100, 5, 0.05, 1), 1e-9);
		// A 2% yield, or a 2% foreign rate, leaves a carry of 3%.
		assertEquals(100 * Math.exp(0.03), evaluation.futuresPriceWithDividend(100, 0.02, 0.05, 1), 1e-9); // 103.05
		assertEquals(100 * Math.exp(0.03), evaluation.futuresPriceOnIndex(100, 0.02, 0.05, 1), 1e-9);
		assertEquals(100 * Math.exp(0.03), evaluation.futuresPriceOnCurrencies(100, 0.02, 0.05, 1), 1e-9);
		// Gearing 0.8 is expected to give 1 / 0.8 = 125.
		assertEquals(125, evaluation.gearing(0.8), 1e-9);
	}

	@Test
	void pricesByDatesOnACalendar() throws Exception {
		Date start = new GregorianCalendar(2023, 0, 1).getTime(), end = new GregorianCalendar(2023, 2, 1).getTime();
		// 59 days over 365 at a carry of 0.05 - 0.02 = 0.03 gives 100 * e^(0.03 * 0.1616) =
		// 100.49.
		assertEquals(100 * Math.exp(0.03 * 59 / 365),
				evaluation.futuresPriceWithDividend(100, 0.02, 0.05, start, end, DefaultBusinessCalendar.getInstance()), 1e-9);
		// Swapped dates must throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> evaluation.futuresPriceNoIncome(100, 0.05, end, start, DefaultBusinessCalendar.getInstance()));
	}
}
