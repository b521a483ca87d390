/*
 * A fixed set of named constants, each an instance carrying an int code read through value(). The
 * private constructor means no other instances exist. Several names share codes, so value() alone
 * cannot tell them apart, while reference comparison can.
 */
package syvodex.lib.finance.options.pricing;

/**
 * Used for defining constants.
 */
public class PricingConstants {

    public static final PricingConstants CALL       = new PricingConstants(0);
    public static final PricingConstants PUT        = new PricingConstants(1);
    public static final PricingConstants STRIKE     = new PricingConstants(2);
    public static final PricingConstants RATE       = new PricingConstants(3);
    public static final PricingConstants ARITHMETIC = new PricingConstants(4);
    public static final PricingConstants GEOMETRIC  = new PricingConstants(5);

    /**
     * MIN and MAX reuse codes 4 and 5 from ARITHMETIC and GEOMETRIC.
     */
    public static final PricingConstants MIN  = new PricingConstants(4);
    public static final PricingConstants MAX  = new PricingConstants(5);

    //FDM
    public static final PricingConstants EXPLICIT = new PricingConstants(6);
    public static final PricingConstants FULLY_IMPLICIT = new PricingConstants(7);
    public static final PricingConstants CRANCK_NICHOLSON = new PricingConstants(8);

    /**
     * BARRIER shares 1 with PUT, PARISIAN shares 3 with RATE, and PARASIAN shares 4 with
     * ARITHMETIC and MIN.
     */
    public static final PricingConstants BARRIER = new PricingConstants(1);
    public static final PricingConstants PARISIAN = new PricingConstants(3);
    public static final PricingConstants PARASIAN = new PricingConstants(4);

    /**
     * UP, DOWN, IN and OUT carry the codes BarrierContractPathDependent checks (5 to 8), and
     * CONSTANT, LINEAR and SPLINE those ForwardRate checks (0 to 2).
     */
    public static final PricingConstants UP = new PricingConstants(5);
    public static final PricingConstants DOWN = new PricingConstants(6);
    public static final PricingConstants IN = new PricingConstants(7);
    public static final PricingConstants OUT = new PricingConstants(8);

    public static final PricingConstants CONSTANT = new PricingConstants(0);
    public static final PricingConstants LINEAR = new PricingConstants(1);
    public static final PricingConstants SPLINE = new PricingConstants(2);

    /**
     * PRICE, RISK_FREE_RATE and PRICE_VOLATILITY reuse codes 6, 7 and 8 from the finite-difference
     * constants above.
     */
    public static final PricingConstants PRICE = new PricingConstants(6);
    public static final PricingConstants RISK_FREE_RATE = new PricingConstants(7);
    public static final PricingConstants PRICE_VOLATILITY = new PricingConstants(8);

    private final int value;

    private PricingConstants(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
