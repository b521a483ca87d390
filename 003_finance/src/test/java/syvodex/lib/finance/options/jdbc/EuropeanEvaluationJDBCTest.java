/*
 * Checks EuropeanEvaluation prices. Call prices go through EuropeanEvaluationJDBC per row, put
 * prices with a yield are checked through put-call parity, and the index, currency and futures
 * forms are checked through parity and Black-76.
 */
package syvodex.lib.finance.options.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.options.EuropeanEvaluation;

class EuropeanEvaluationJDBCTest {

	@Test
	void callPricePerRowIsTheTextbookValue() throws Exception {
		JdbcTestSupport db = new JdbcTestSupport("s,k,r,v,t", new double[] {100, 100, 0.05, 0.2, 1}, new double[] {42, 40, 0.1, 0.2, 0.5});
		new EuropeanEvaluationJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("callPrice", db.select, db.insert);
		EuropeanEvaluation evaluation = new EuropeanEvaluation();
		db.assertResults(r -> evaluation.callPrice(r[0], r[1], r[2], r[3], r[4]));
		// These are the reference values: 10.4506 for spot 100 and 4.7594 for spot 42, strike 40,
		// rate 10%, half a year.
		assertArrayEquals(new double[] {10.4506, 4.7594}, db.results(), 1e-4);
	}

	@Test
	void putPriceWithYieldPerRowKeepsParity() throws Exception {
		// The yield comes first in each row, ahead of spot, strike, rate, volatility and time.
		JdbcTestSupport db = new JdbcTestSupport("q,s,k,r,v,t", new double[] {0.03, 100, 95, 0.05, 0.25, 1}, new double[] {0.01, 42, 40, 0.1, 0.2, 0.5});
		new EuropeanEvaluationJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("putPriceWithYield", db.select, db.insert);
		EuropeanEvaluation evaluation = new EuropeanEvaluation();
		// P = C - S exp(-qT) + K exp(-rT)
		db.assertResults(r -> evaluation.callPriceWithYield(r[0], r[1], r[2], r[3], r[4], r[5]) - r[1] * Math.exp(-r[0] * r[5]) + r[2] * Math.exp(-r[3] * r[5]));
	}

	@Test
	void indexCurrencyAndFuturesPricesKeepParity() throws Exception {
		EuropeanEvaluation evaluation = new EuropeanEvaluation();
		// 100 e^{-0.015} - 95 e^{-0.025} is about 98.511 - 92.654 = 5.857.
		double forward = Math.exp(-0.03 * 0.5) * 100 - Math.exp(-0.05 * 0.5) * 95;
		assertEquals(forward, evaluation.callPriceOnIndex(0.03, 100, 95, 0.05, 0.25, 0.5) - evaluation.putPriceOnIndex(0.03, 100, 95, 0.05, 0.25, 0.5), 1e-12);
		assertEquals(forward, evaluation.callPriceOnCurrency(0.03, 100, 95, 0.05, 0.25, 0.5) - evaluation.putPriceOnCurrency(0.03, 100, 95, 0.05, 0.25, 0.5), 1e-12);
		// On futures both legs are discounted at the rate, so the gap is e^{-0.025} times 100 -
		// 95.
		assertEquals(Math.exp(-0.05 * 0.5) * 5, evaluation.callPriceOnFutures(100, 95, 0.05, 0.25, 0.5) - evaluation.putPriceOnFutures(100, 95, 0.05, 0.25, 0.5), 1e-12);
		// Black-76 is the yield formula with the yield equal to the rate
		assertEquals(evaluation.callPriceWithYield(0.05, 100, 95, 0.05, 0.25, 0.5), evaluation.callPriceOnFutures(100, 95, 0.05, 0.25, 0.5), 1e-12);
		// By parity, 4.7594 - 42 + 40 e^{-0.05} is about 0.8086.
		assertEquals(evaluation.putPrice(42, 40, 0.1, 0.2, 0.5), 0.8086, 1e-4);
	}
}
