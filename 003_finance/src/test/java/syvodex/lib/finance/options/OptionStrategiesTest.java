/*
 * Checks OptionStrategies payoffs at a range of prices against sums of call and put legs built by
 * two helpers. It also checks that the methods with ordered strikes reject strikes in the wrong
 * order with OptionsException.
 */
package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Strategy payoffs at expiry against the sum of their call and put legs, strikes 90, 100 and 110.
 */
class OptionStrategiesTest {
	private final OptionStrategies strategies = new OptionStrategies();

	/**
	 * The long call pays max(price - strike, 0) at expiry.
	 */
	private static double call(double price, double strike) {
		return Math.max(price - strike, 0);
	}

	/**
	 * The long put pays max(strike - price, 0) at expiry.
	 */
	private static double put(double price, double strike) {
		return Math.max(strike - price, 0);
	}

	@Test
	void payoffsEqualTheirLegs() throws Exception {
		// The prices lie below, on, between and above the strikes 90, 100 and 110, so every kink
		// of every payoff is crossed.
		for (double s : new double[] {80, 90, 95, 100, 105, 110, 120}) {
			String at = "at " + s;
			assertEquals(call(s, 90) - call(s, 110), strategies.payOffBullSpread(s, 90, 110), 1e-12, at);
			// The bear spread takes its strikes high first, then low; at 120 it gives 10 - 30 =
			// -20.
			assertEquals(call(s, 110) - call(s, 90), strategies.payOffBearSpread(s, 110, 90), 1e-12, at);
			assertEquals(call(s, 90) - call(s, 110), strategies.payOffSpread(s, 90, 110), 1e-12, at);
			// payOffSpread accepts either order, and its sign follows whichever strike comes
			// first.
			assertEquals(call(s, 110) - call(s, 90), strategies.payOffSpread(s, 110, 90), 1e-12, at);
			// The butterfly is called with the wings 110 and 90 before the middle strike 100; at
			// 100 it pays 10 + 0 - 0 = 10.
			assertEquals(call(s, 90) + call(s, 110) - 2 * call(s, 100), strategies.payOffButterflySpread(s, 110, 90, 100), 1e-12, at);
			assertEquals(call(s, 100) + put(s, 100), strategies.payOffStraddleCombination(s, 100), 1e-12, at);
			assertEquals(call(s, 110) + put(s, 90), strategies.payOffStrangleCombination(s, 110, 90), 1e-12, at);
		}
	}

	@Test
	void strikesInTheWrongOrderAreRejected() {
		// A bull spread with its higher strike first must throw.
		assertThrows(OptionsException.class, () -> strategies.payOffBullSpread(100, 110, 90));
		assertThrows(OptionsException.class, () -> strategies.payOffBearSpread(100, 90, 110));
		// A strangle given its put strike, 90, as the call strike must throw.
		assertThrows(OptionsException.class, () -> strategies.payOffStrangleCombination(100, 90, 110));
	}
}
