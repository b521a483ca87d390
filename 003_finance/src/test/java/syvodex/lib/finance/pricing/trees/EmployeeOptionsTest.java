package syvodex.lib.finance.pricing.trees;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import syvodex.lib.finance.options.ClosedForm;

/**
 * Employee options on both trees, and the yield curves they discount with.
 */
class EmployeeOptionsTest {

	@Test
	void treesWithoutVestingExitsOrEarlyExercisePriceTheBlackScholesCall() throws Exception {
		EmployeeOptions option = new EmployeeOptions();
		// Spot 100, strike 100, no dividend, no vesting, exercise at 100 times the strike, no exits,
		// four years; rate 5%, volatility 20%: 25.21.
		option.setContractParameters(100, 100, 0, 0, 100, 0, 0, 4);
		option.setConstantInterestRateModel(0.05);
		option.setConstantVolatilityModel(0.2);
		double expected = ClosedForm.call(100, 100, 0.05, 0, 0.2, 4);
		assertEquals(expected, option.binomialPricer(100), 0.1);
		assertEquals(expected, option.trinomialPricer(100), 0.1);
	}

	@Test
	void bootstrappedZeroCurveRisesWithMaturity() throws Exception {
		// Zero rates 3%, 4% and 5% at one, two and three years; the two year bond pays a coupon of 5
		// after one year.
		Bond[] bonds = {new Bond(100, 2, new double[] {5}, new double[] {1}), new Bond(100, 3, new double[0], new double[0]),
				new Bond(100, 1, new double[0], new double[0])};
		double[] prices = {5 * Math.exp(-0.03) + 100 * Math.exp(-0.08), 100 * Math.exp(-0.15), 100 * Math.exp(-0.03)};
		EmployeeOptions option = new EmployeeOptions();
		option.setConstantYieldCurveModelUsingBondPrices(bonds, prices, 2); // linear
		assertArrayEquals(new double[] {1, 2, 3}, option.getMaturitiesInterpolationPoints());
		Function curve = option.getZeroRateModel();
		assertEquals(0.03, curve.getValueAt(1), 1e-12);
		assertEquals(0.035, curve.getValueAt(1.5), 1e-12);
		assertEquals(0.05, curve.getValueAt(3), 1e-12);
	}

	@Test
	void bootstrapUsesTwoQuotesForOneMaturityOnlyOnce() throws Exception {
		// Two one-year zeros and a two-year zero for 3% and 4%; the three-year bond pays 5 after one
		// and two years and gives 5%.
		Bond[] bonds = {new Bond(100, 1, new double[0], new double[0]), new Bond(100, 1, new double[0], new double[0]),
				new Bond(100, 2, new double[0], new double[0]), new Bond(100, 3, new double[] {5, 5}, new double[] {1, 2})};
		double[] prices = {100 * Math.exp(-0.03), 100 * Math.exp(-0.03), 100 * Math.exp(-0.08),
				5 * Math.exp(-0.03) + 5 * Math.exp(-0.08) + 100 * Math.exp(-0.15)};
		EmployeeOptions option = new EmployeeOptions();
		option.setConstantYieldCurveModelUsingBondPrices(bonds, prices, 2); // linear
		assertEquals(0.05, option.getZeroRateModel().getValueAt(3), 1e-12);
	}

	@Test
	void oneRateAtTimeZeroIsAFlatCurveButNoSpline() throws Exception {
		EmployeeOptions option = new EmployeeOptions();
		option.setConstantYieldCurveModelUsingZeroRates(new double[] {0.05}, new double[] {0}, 2); // linear
		assertEquals(0.05, option.getZeroRateModel().getValueAt(1), 0);
		assertThrows(IllegalArgumentException.class,
				() -> option.setConstantYieldCurveModelUsingZeroRates(new double[] {0.05}, new double[] {0}, 3)); // cubic spline
	}

	@Test
	void splineCurveMayStartAtTimeZero() throws Exception {
		EmployeeOptions option = new EmployeeOptions();
		option.setConstantYieldCurveModelUsingZeroRates(new double[] {0.03, 0.04, 0.05}, new double[] {0, 1, 2}, 3); // cubic spline
		assertEquals(0.035, option.getZeroRateModel().getValueAt(0.5), 1e-12);
		assertEquals(0.045, option.getZeroRateModel().getValueAt(1.5), 1e-12);
	}

	@Test
	void rejectsALifeNotLongerThanTheVestingPeriod() throws Exception {
		EmployeeOptions option = new EmployeeOptions();
		assertThrows(IllegalArgumentException.class, () -> option.setContractParameters(100, 100, 0, 3, 1.5, 0, 0, 3));
	}
}
