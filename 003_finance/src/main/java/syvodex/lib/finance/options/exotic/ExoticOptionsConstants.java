/*
 * Plain int codes that pricing methods compare with ==, as BinaryPayoff does with CALL/PUT and
 * LONG/SHORT. Codes are unique only within each group. CALL, LONG, STRIKE, BULL, BT_DIRICHLET and
 * EUROPEAN all equal 0, so the compiler cannot catch one passed in place of another.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Constants which can be used for calling Methods
 */
public final class ExoticOptionsConstants {

    //CALL/PUT
    public final static int CALL = 0;
    public final static int PUT = 1;
    //LONG/SHORT
    public final static int LONG = 0;
    public final static int SHORT = 1;
    //STRIKE/RATE(strike or rate of exchange, used for valuing lookback options)
    public final static int STRIKE = 0;
    public final static int RATE = 1;
    //BULL/BEAR
    public final static int BULL = 0;
    public final static int BEAR = 1;
    //BT_DIRICHLET/BT_SECOND_ORDER
    public final static int BT_DIRICHLET = 0;
    /**
     * Together with BT_DIRICHLET, which Dirichlet.type() returns, this is one of the two kind
     * codes a boundary can report.
     */
    public final static int BT_SECOND_ORDER = 1;
    //EUROPEAN/AMERICAN
    public final static int EUROPEAN = 0;
    public final static int AMERICAN = 1;
    //ASIAN_ARITHMETIC/ASIAN_GEOMETRIC
    public final static int ASIAN_ARITHMETIC = 2;
	 public final static int ASIAN_GEOMETRIC = 3;
    //LOOKBACK_MAX/LOOKBACK_MIN
	 public final static int LOOKBACK_MAX = 4;
	 public final static int LOOKBACK_MIN = 5;
	 //NON_SPD
	 public final static int NON_SPD = -1;
	//EXPLICIT/FULLY_IMPLICIT/CRANCK_NICHOLSON methods
    public final static int EXPLICIT = 6;
    public final static int FULLY_IMPLICIT = 7;
    public final static int CRANCK_NICHOLSON = 8;
}
