/*
 * Checks EuropeanGamma against a closed form written here. optionGamma runs per row through
 * EuropeanGammaJDBC, the yield variant is compared with the helper directly, and the index,
 * currency and futures variants are checked through the vega relation with EuropeanVega.
 */
package syvodex.lib.finance.options.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.ClosedForm;
import syvodex.lib.finance.options.EuropeanGamma;
import syvodex.lib.finance.options.EuropeanVega;

class EuropeanGammaJDBCTest {

	/** n(d1)/(S sigma sqrt(T)) with d1 for a yield q, discounted by exp(-qT). */
	private static double gamma(double q, double s, double k, double r, double v, double t) {
		// d1 is d2 plus sigma sqrt(T). With spot 100, strike 100, rate 5%, no yield, sigma 0.2 and
		// one year, that gives 0.15 + 0.2 = 0.35.
		double d1 = ClosedForm.d2(s, k, r, q, v, t) + v * Math.sqrt(t);
		// The normal density and the yield discount share one exponent: e^{-d1²/2 - qT} /
		// sqrt(2π).
		return Math.exp(-d1 * d1 / 2 - q * t) / Math.sqrt(2 * Math.PI) / (s * v * Math.sqrt(t));
	}

	@Test
	void optionGammaPerRowIsTheClosedForm() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1}, new double[] {90, 100, 0.03, 0.3, 0.5});
		new EuropeanGammaJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("optionGamma", db.select, db.insert);
		EuropeanGamma gamma = new EuropeanGamma();
		db.assertResults(r -> gamma.optionGamma(r[0], r[1], r[2], r[3], r[4]));
		// The same written results must also equal the helper with no yield.
		db.assertResults(r -> gamma(0, r[0], r[1], r[2], r[3], r[4]));
	}

	@Test
	void yieldAndFuturesGammaMatchVega() throws Exception {
		EuropeanGamma gamma = new EuropeanGamma();
		EuropeanVega vega = new EuropeanVega();
		// vega = gamma * S^2 * sigma * T for every kind of underlying
		double scale = 90 * 90 * 0.3 * 0.5;
		assertEquals(gamma(0.02, 90, 100, 0.03, 0.3, 0.5), gamma.optionGammaWithYield(0.02, 90, 100, 0.03, 0.3, 0.5), 1e-15);
		assertEquals(vega.optionVegaOnIndex(0.02, 90, 100, 0.03, 0.3, 0.5), gamma.optionGammaOnIndex(0.02, 90, 100, 0.03, 0.3, 0.5) * scale, 1e-12);
		assertEquals(vega.optionVegaOnCurrency(0.04, 90, 100, 0.03, 0.3, 0.5), gamma.optionGammaOnCurrency(0.04, 90, 100, 0.03, 0.3, 0.5) * scale, 1e-12);
		assertEquals(vega.optionVegaOnFutures(90, 100, 0.03, 0.3, 0.5), gamma.optionGammaOnFutures(90, 100, 0.03, 0.3, 0.5) * scale, 1e-12);
	}
}
