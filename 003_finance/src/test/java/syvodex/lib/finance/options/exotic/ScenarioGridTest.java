package syvodex.lib.finance.options.exotic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.options.ClosedForm;

/**
 * A call price evaluated on a grid of spot and volatility around their base values; the rate is
 * not moved and keeps its base value.
 */
class ScenarioGridTest {

	@Test
	void gridMovesSpotAndVolatilityInPercentStepsAroundTheMidPoint() throws Exception {
		Function call = new Function() {
			public double getValueAt(double[] point) {
				return ClosedForm.call(point[0], 100, point[2], 0, point[1], 1);
			}

			public int getNVariables() {
				return 3;
			}
		};
		// Rows move the spot by 10% of 100 around row 1, columns the volatility by 25% of 0.2
		// around column 2: spot 90, 100, 110 and volatility 0.1, 0.15, ..., 0.3.
		double[][] grid = new ScenarioGrid().evaluateGrid(call, 3, 5, 1, 2, 0, 1, 10, 25, new double[] {100, 0.2, 0.05});
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++) {
				assertEquals(ClosedForm.call(90 + 10 * i, 100, 0.05, 0, 0.1 + 0.05 * j, 1), grid[i][j], 1e-12);
			}
		}
	}
}
