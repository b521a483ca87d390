/*
 * Checks FuturesEvaluationJDBC: futuresPriceNoIncome run per ARGS row must match direct calls on
 * the same rows.
 */
package syvodex.lib.finance.futures.jdbc;


import org.junit.jupiter.api.Test;

import syvodex.lib.finance.JdbcTestSupport;
import syvodex.lib.finance.futures.FuturesEvaluation;

class FuturesEvaluationJDBCTest {

	@Test
	void futuresPriceNoIncomePerRow() throws Exception {
		// The second row has a quarter year and a lower spot and rate, so the result can't be
		// constant.
		JdbcTestSupport db = new JdbcTestSupport("s,r,t", new double[] {100, 0.05, 1}, new double[] {80, 0.03, 0.25});
		new FuturesEvaluationJDBC(JdbcTestSupport.DRIVER, db.url, "sa", "", null).call("futuresPriceNoIncome", db.select, db.insert);
		FuturesEvaluation futuresEvaluation = new FuturesEvaluation();
		db.assertResults(r -> futuresEvaluation.futuresPriceNoIncome(r[0], r[1], r[2]));
	}
}
