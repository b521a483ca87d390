package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Volatilities read back from closed-form prices made at a known volatility: spot (or futures
 * price) 100, strike 95, rate 5%, half a year.
 */
class ImpliedVolatilityTest {
	private final ImpliedVolatility implied = new ImpliedVolatility();

	@Test
	void volatilityOfStockIndexAndCurrencyOptions() throws Exception {
		assertEquals(0.25, implied.callVolatility(100, 95, 0.05, 0.5, ClosedForm.call(100, 95, 0.05, 0, 0.25, 0.5)), 1e-4);
		assertEquals(0.25, implied.putVolatility(100, 95, 0.05, 0.5, ClosedForm.put(100, 95, 0.05, 0, 0.25, 0.5)), 1e-4);
		assertEquals(0.25, implied.callWithYieldVolatility(0.02, 100, 95, 0.05, 0.5, ClosedForm.call(100, 95, 0.05, 0.02, 0.25, 0.5)), 1e-4);
		assertEquals(0.25, implied.putOnIndexVolatility(0.02, 100, 95, 0.05, 0.5, ClosedForm.put(100, 95, 0.05, 0.02, 0.25, 0.5)), 1e-4);
		assertEquals(0.25, implied.callOnCurrencyVolatility(0.03, 100, 95, 0.05, 0.5, ClosedForm.call(100, 95, 0.05, 0.03, 0.25, 0.5)), 1e-4);
	}

	@Test
	void volatilityOfFuturesOptionsByBlacksModel() throws Exception {
		assertEquals(0.25, implied.callOnFuturesVolatility(100, 95, 0.05, 0.5, ClosedForm.call(100, 95, 0.05, 0.05, 0.25, 0.5)), 1e-4);
		assertEquals(0.25, implied.putOnFuturesVolatility(100, 95, 0.05, 0.5, ClosedForm.put(100, 95, 0.05, 0.05, 0.25, 0.5)), 1e-4);
	}

	@Test
	void volatilityAtTheMoneyForward() throws Exception {
		// Spot = strike with no carry: at zero volatility d1 would be 0/0.
		assertEquals(0.3, implied.callVolatility(100, 100, 0, 1, ClosedForm.call(100, 100, 0, 0, 0.3, 1)), 1e-4);
		assertEquals(0.3, implied.putWithYieldVolatility(0.04, 100, 100, 0.04, 1, ClosedForm.put(100, 100, 0.04, 0.04, 0.3, 1)), 1e-4);
		assertEquals(0.3, implied.callOnFuturesVolatility(100, 100, 0.05, 1, ClosedForm.call(100, 100, 0.05, 0.05, 0.3, 1)), 1e-4);
	}

	@Test
	void priceOutsideTheVolatilityRangeIsRejected() {
		// A call can not be worth more than the stock, nor less than its discounted intrinsic value.
		assertThrows(OptionsException.class, () -> implied.callVolatility(100, 95, 0.05, 0.5, 101));
		assertThrows(OptionsException.class, () -> implied.putVolatility(100, 95, 0.05, 0.5, -1));
	}
}
