/*
 * Checks FuturesOnCommodities in both directions. Prices are built from spot, storage and rates by
 * cost of carry. Yields and the carry are then read back from prices that were made with known
 * numbers. Each inverse is checked against a price built by hand, so an error in a forward formula
 * and in its inverse can't cancel out.
 */
package syvodex.lib.finance.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import syvodex.lib.calendar.cities.DefaultBusinessCalendar;

/**
 * Commodity futures by cost of carry: spot 100, storage 2 (or 1% a year), rate 5%, two years.
 * Each yield is read back from a futures price built with a 3% convenience yield.
 */
class FuturesOnCommoditiesTest {
	private final FuturesOnCommodities commodities = new FuturesOnCommodities();

	@Test
	void pricesAndTheYieldsAndCarryThatReproduceThem() throws Exception {
		// Storage of 2 is added to the spot before growing it: 102 * e^(0.05 * 2) = 112.73; the
		// consumption variant is expected to agree.
		assertEquals(102 * Math.exp(0.1), commodities.investmentCommodity(100, 2, 0.05, 2), 1e-9);
		assertEquals(102 * Math.exp(0.1), commodities.consumptionCommodity(100, 2, 0.05, 2), 1e-9);
		// A proportional storage cost of 1% adds to the rate: (0.01 + 0.05) * 2 = 0.12 in the
		// exponent.
		assertEquals(100 * Math.exp(0.12), commodities.investmentCommodityWithProportionateCosts(100, 0.01, 0.05, 2), 1e-9);
		assertEquals(100 * Math.exp(0.12), commodities.consumptionCommodityWithProportionateCosts(100, 0.01, 0.05, 2), 1e-9);
		assertEquals(100 * Math.exp(0.1), commodities.investmentCommodityWithCarry(100, 0.05, 2), 1e-9);
		// A 3% convenience yield takes away from the rate: (0.05 - 0.03) * 2 = 0.04.
		assertEquals(100 * Math.exp(0.04), commodities.consumptionCommodityWithCarry(100, 0.03, 0.05, 2), 1e-9);

		// 102 * e^0.04 is the storage-cost price at a 3% yield, so the yield read back from it
		// must be 0.03.
		assertEquals(0.03, commodities.convenienceYield(100, 2, 0.05, 102 * Math.exp(0.04), 2), 1e-12);
		// 100 * e^0.06 comes from (0.01 + 0.05 - 0.03) * 2 = 0.06, and again the yield read back
		// must be 0.03.
		assertEquals(0.03, commodities.convenienceYieldWithProportionalCosts(100, 0.01, 0.05, 100 * Math.exp(0.06), 2), 1e-12);
		assertEquals(0.03, commodities.convenienceYieldFromCarry(100, 100 * Math.exp(0.04), 0.05, 2), 1e-12);
		// The carry is ln(F / S) / T = 0.04 / 2 = 0.02.
		assertEquals(0.02, commodities.costOfCarry(100, 100 * Math.exp(0.04), 2), 1e-12);
	}

	@Test
	void yieldByDatesOnACalendar() throws Exception {
		Date start = new GregorianCalendar(2023, 0, 1).getTime(), end = new GregorianCalendar(2023, 2, 1).getTime();
		// Built with a net rate of 0.05 - 0.03 = 0.02 over 59 / 365 of a year, so the yield read
		// back must be 0.03.
		double price = 102 * Math.exp(0.02 * 59 / 365);
		assertEquals(0.03, commodities.convenienceYield(100, 2, 0.05, price, start, end, DefaultBusinessCalendar.getInstance()), 1e-12);
		assertThrows(IllegalArgumentException.class,
				() -> commodities.convenienceYield(100, 2, 0.05, price, end, start, DefaultBusinessCalendar.getInstance()));
	}
}
