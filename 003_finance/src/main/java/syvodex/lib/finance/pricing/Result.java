package syvodex.lib.finance.pricing;

/**
 * Interface Result gives the price of a contract computed with a given pricer.
 *
 * @see Pricing
 * */
public interface Result {

	/** Method getPrice: returns the price of one result. */
	double getPrice();

}
