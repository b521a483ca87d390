package syvodex.lib.finance.options;

import java.io.Serializable;

/** This class calculates the pay-offs of binary options. */
public class BinaryOptions implements Serializable
{

  /**
   * The instance holding the payoff rules; the public methods only charge a credit and delegate to
   * it.
   */
  private BinaryOptionsImplementation reference = null;

  public BinaryOptions()
  {
    reference = new BinaryOptionsImplementation();
  }

  //-------------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** When the underlying price is greater than or equal to the strike the call option pays off <CODE>payOff</CODE>
    * and otherwise equals zero.
    * @param underlyingPrice the price of the option's underlying asset
    * @param strikePrice the option's strike price
    * @param payOff the amount paid if underlyingPrice greater than or equal to the strike price
    * @return <CODE>payOff</CODE> if <CODE>underlyingPrice</CODE> is greater than or equal to <CODE>strikePrice</CODE>,
    *          0 otherwise.
    * @exception BinaryOptionsDemoException if the demo version expires
    */
  public double payOffBinaryCall( double underlyingPrice,
                                  double strikePrice,
                                  double payOff ) throws BinaryOptionsDemoException
  {
    // Each call uses one credit from the count of 100 shared across all BinaryOptions instances.
    payUp();

    // A price equal to the strike pays the call.
    return reference.payOffBinaryCall( underlyingPrice, strikePrice, payOff );
  } // payOffBinaryCall*

  //-------------------------------P--A--Y--W--A--L--L------------------------------------------------
  /** When the underlying price is less than the strike the put option pays off <CODE>payOff</CODE>
    * and otherwise equals zero.
    * @param underlyingPrice the price of the option's underlying asset
    * @param strikePrice the option's strike price
    * @param payOff the amount paid if underlyingPrice is less than the strike price
    * @return <CODE>payOff</CODE> if <CODE>underlyingPrice</CODE> is less than <CODE>strikePrice</CODE>,
    *          0 otherwise.
    * @exception BinaryOptionsDemoException if the demo version expires
    */
  public double payOffBinaryPut( double underlyingPrice,
                                 double strikePrice,
                                 double payOff ) throws BinaryOptionsDemoException
  {
    // Each call uses one credit from the same shared count as the call method.
    payUp();

    // A price equal to the strike pays nothing on the put, so for the same price and strike
    // exactly one of call and put pays.
    return reference.payOffBinaryPut( underlyingPrice, strikePrice, payOff );
  } // payOffBinaryPut*

  //====================== P R I V A T E  M E T H O D S ========================================================             
  private static class BinaryOptionsImplementation implements Serializable
  {

    //-------------------------------P--A--Y--W--A--L--L------------------------------------------------
    /** (API for <A HREF="BinaryOptions.html#payOffBinaryCall*">payOffBinaryCall</A>)
      */
    public double payOffBinaryCall( double underlyingPrice,
                                    double strikePrice,
                                    double payOff )
    {
      // The test is >= so that ties go to the call; if either price is NaN the comparison is false
      // and the call returns 0.
      if( underlyingPrice >= strikePrice )
        return payOff;
      else
        return 0.0;
    } // payOffBinaryCall*

    //-------------------------------P--A--Y--W--A--L--L------------------------------------------------
    /** (API for <A HREF="BinaryOptions.html#payOffBinaryPut*">payOffBinaryPut</A>)
      */
    public double payOffBinaryPut( double underlyingPrice,
                                   double strikePrice,
                                   double payOff )
    {
      // The test is strict < so that it complements the call; a NaN price also makes the put
      // return 0.
      if( underlyingPrice < strikePrice )
        return payOff;
      else
        return 0.0;
    } // payOffBinaryPut*

  } // Implementation of methods

  //========================P-A-I-D-A-T-L-L==================P-A-I-D-A-T-L-L==============================
  /**
    * Number of method invocations left in the demo version of the
    * <A HREF="BinaryOptions.html">BinaryOptions</A> class.
    */
  private static int creditsLeft = 100;

  /**
   * Allows exactly 100 calls in total across the virtual machine. At zero it throws on every call
   * and never decrements again.
   */
  private void payUp() throws BinaryOptionsDemoException
  {
    if( creditsLeft == 0 )
    {
      throw( new BinaryOptionsDemoException( "The demo version of the `BinaryOptions' class became unavailable"+
                                        " after 100 method invocations."+
                                        " If you wish to pick up where you left off please"+
                                        " restart this Virtual Machine instance." ) );
    }
    creditsLeft--;
  }

  //========================P-A-I-D-A-T-L-L==================P-A-I-D-A-T-L-L==============================

} // Class BinaryOptions
