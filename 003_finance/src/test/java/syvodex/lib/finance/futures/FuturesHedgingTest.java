package syvodex.lib.finance.futures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Hedge sizes: p * S / F contracts, rounded to the nearest whole number; beta hedges per index point.
 */
class FuturesHedgingTest {
	private final FuturesHedging hedging = new FuturesHedging();

	@Test
	void hedgeRatioClosestHedgeAndBetaHedges() throws Exception {
		assertEquals(250, hedging.hedgeRatio(1000, 50, 200), 1e-9);
		// 263.16 and 263.85 contracts round to 263 and 264; a short position gives the same size.
		assertEquals(263, hedging.closestHedge(1000, 50, 190), 0);
		assertEquals(264, hedging.closestHedge(1000, 50, 189.5), 0);
		assertEquals(264, hedging.closestHedge(-1000, 50, 189.5), 0);
		assertEquals(-1.2 * 1e6 / 250, hedging.betaHedge(1e6, 250, 1.2), 1e-9); // -4800
		// Bringing the beta to zero is the full beta hedge.
		assertEquals(hedging.betaHedge(1e6, 250, 1.2), hedging.betaModify(1e6, 250, 1.2, 0), 1e-9);
		assertEquals(-0.7 * 1e6 / 250, hedging.betaModify(1e6, 250, 1.2, 0.5), 1e-9);
	}
}
