/*
 * Checks PutCallParity by deriving each price from the other and comparing with ClosedForm prices,
 * and by reading the rate back from a pair of prices. It covers European options, with and without
 * a 2% yield, and cash-or-nothing binaries paying 1.
 */
package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Each price from the other by parity, checked against closed-form prices: spot 100, strike 95,
 * rate 5%, volatility 20%, one year.
 */
class PutCallParityTest {
	private final PutCallParity parity = new PutCallParity();
	/**
	 * Both prices are built once per test instance with zero yield and are shared by the checks.
	 */
	private final double call = ClosedForm.call(100, 95, 0.05, 0, 0.2, 1), put = ClosedForm.put(100, 95, 0.05, 0, 0.2, 1);

	@Test
	void europeanPricesAndRate() throws Exception {
		// Parity gives call = put + 100 - 95 * e^(-0.05).
		assertEquals(call, parity.callEuropean(put, 100, 95, 0.05, 1), 1e-9);
		assertEquals(put, parity.putEuropean(call, 100, 95, 0.05, 1), 1e-9);
		// Solving parity for the rate must give back the 5% used to make the prices.
		assertEquals(0.05, parity.interestEuropean(call, put, 100, 95, 1), 1e-12);
		double callWithYield = ClosedForm.call(100, 95, 0.05, 0.02, 0.2, 1), putWithYield = ClosedForm.put(100, 95, 0.05, 0.02, 0.2, 1);
		// With a yield, the spot term in parity becomes 100 * e^(-0.02).
		assertEquals(callWithYield, parity.callEuropeanWithDividends(putWithYield, 0.02, 100, 95, 0.05, 1), 1e-9);
		assertEquals(putWithYield, parity.putEuropeanWithDividends(callWithYield, 0.02, 100, 95, 0.05, 1), 1e-9);
	}

	@Test
	void binaryPricesAndRate() throws Exception {
		// Cash-or-nothing options paying 1: the call is e^(-rT) N(d2), the put e^(-rT) N(-d2).
		double d2 = ClosedForm.d2(100, 95, 0.05, 0, 0.2, 1);
		double binaryCall = Math.exp(-0.05) * ClosedForm.normal(d2), binaryPut = Math.exp(-0.05) * ClosedForm.normal(-d2);
		assertEquals(binaryCall, parity.callBinary(binaryPut, 0.05, 1), 1e-9);
		assertEquals(binaryPut, parity.putBinary(binaryCall, 0.05, 1), 1e-9);
		// The two binaries sum to e^(-rT), so the rate is -ln(call + put) / T = 0.05.
		assertEquals(0.05, parity.interestBinary(binaryCall, binaryPut, 1), 1e-12);
	}
}
