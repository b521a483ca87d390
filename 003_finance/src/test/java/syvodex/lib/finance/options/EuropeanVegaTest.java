package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.cities.DefaultBusinessCalendar;

/**
 * Vega against central differences of the closed-form prices in the volatility: spot 105,
 * strike 100, rate 5%, volatility 20%, one year.
 */
class EuropeanVegaTest {
	private final EuropeanVega vega = new EuropeanVega();

	private static double slope(double q) {
		return (ClosedForm.call(105, 100, 0.05, q, 0.2 + 1e-4, 1) - ClosedForm.call(105, 100, 0.05, q, 0.2 - 1e-4, 1)) / 2e-4;
	}

	@Test
	void vegaMatchesPriceDifferences() throws Exception {
		assertEquals(slope(0), vega.optionVega(105, 100, 0.05, 0.2, 1), 1e-3); // 35.5
		assertEquals(slope(0.03), vega.optionVegaWithYield(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(slope(0.03), vega.optionVegaOnIndex(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(slope(0.03), vega.optionVegaOnCurrency(0.03, 105, 100, 0.05, 0.2, 1), 1e-3);
		assertEquals(slope(0.05), vega.optionVegaOnFutures(105, 100, 0.05, 0.2, 1), 1e-3);
	}

	@Test
	void datesMustBeInOrder() throws Exception {
		Date start = new GregorianCalendar(2023, 0, 1).getTime(), end = new GregorianCalendar(2023, 2, 1).getTime();
		assertEquals(vega.optionVega(105, 100, 0.05, 0.2, 59.0 / 365), vega.optionVega(105, 100, 0.05, 0.2, start, end, DefaultBusinessCalendar.getInstance()), 1e-12);
		assertThrows(IllegalArgumentException.class, () -> vega.optionVega(105, 100, 0.05, 0.2, end, start, DefaultBusinessCalendar.getInstance()));
	}
}
