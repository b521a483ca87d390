package syvodex.lib.finance.pricing.contracts;

/**
 * Describes a cash exchange.
 * 
 */

public class CashExchange {

	/**
	* Amount of cash to be transfered (in units of domestic currency).
	*/

	public double amount;

	/**
	* Moment of time to be treated as when the cash transfer occurs (in years after today).
	*/

	public double moment;    

	/**
	  *  Standard constructor which sets the attributes to atributes' values.
	  */

	 public CashExchange(double amount_, double moment_) { amount = amount_; moment = moment_; }

}
