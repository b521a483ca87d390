package syvodex.lib.finance.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Cash-or-nothing payoffs of 10 at strike 100: exactly one of the call and the put pays.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinaryOptionsTest {
	private final BinaryOptions binary = new BinaryOptions();

	@Test
	void callPaysFromTheStrikeUpAndPutBelowIt() throws Exception {
		for (double price : new double[] {90, 99.99, 100, 100.01, 110}) {
			double call = binary.payOffBinaryCall(price, 100, 10), put = binary.payOffBinaryPut(price, 100, 10);
			assertEquals(price >= 100 ? 10 : 0, call, 0, "call at " + price);
			assertEquals(10, call + put, 0, "call + put at " + price);
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void demoCreditsRunOut() throws Exception {
		// 100 credits per JVM: the 101st call fails at the latest, and so does every later one.
		assertThrows(BinaryOptionsDemoException.class, () -> {
			for (int i = 0; i <= 100; i++) {
				binary.payOffBinaryCall(100, 100, 10);
			}
		});
		assertThrows(BinaryOptionsDemoException.class, () -> binary.payOffBinaryPut(90, 100, 10));
	}
}
