package syvodex.lib.finance.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * One day of margin bookkeeping on two contracts of size 1000 quoted at 100 with a 5% margin.
 */
class DailyReportingTest {
	private final DailyReporting reporting = new DailyReporting();

	@Test
	void marginMarkToMarketAndExcessMargin() throws Exception {
		double initial = reporting.margin(100, 0.05, 2, 1000);
		assertEquals(100 * 0.05 * 2 * 1000, initial, 1e-9);
		// The quote rises to 102: the long position gains 2 * 2 * 1000, a short one loses as much.
		double gain = reporting.markToMarket(100, 102, 2, 1000);
		assertEquals(4000, gain, 1e-9);
		assertEquals(-4000, reporting.markToMarket(100, 102, -2, 1000), 1e-9);
		// The balance stands above the initial margin by the day's gain.
		assertEquals(gain, reporting.excessMargin(initial + gain, initial), 1e-9);
		assertEquals(-1000, reporting.excessMargin(initial - 1000, initial), 1e-9);
		assertEquals(20, reporting.aggregatePosition(100, 120));
		assertEquals(6000, reporting.exchange(5000, 1.2), 1e-9);
		// A 2% adjustment on a balance of 5000
		assertEquals(100, reporting.priceAdjustment(5000, 2), 1e-9);
	}
}
