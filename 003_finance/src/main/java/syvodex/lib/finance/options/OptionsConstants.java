package syvodex.lib.finance.options;

/**
 * Flags for the market convention on the number of days in a year.
 */
public final class OptionsConstants {
    /**
     * A year of 252 days.
     */
    public static final int ANNUAL_DAY_COUNT_252 = 0;
    /**
     * A year of 360 days.
     */
    public static final int ANNUAL_DAY_COUNT_360 = 1;
    /**
     * A year of 365 days.
     */
    public static final int ANNUAL_DAY_COUNT_365 = 2;
}
