package syvodex.lib.calendar;

import java.util.Date;

/**
 * A business calendar represents all the business days 
 * that a business will be open during the calendar year.
 * <p>
 * Notice  that weekends are always holidays in any
 * implementation of this interface
 */
public interface BusinessCalendar
{
    /**
     * Returns the name assigned to this calendar
     * @return name of the calendar
     */
    public String getName();
    /**
     * Checks if the date passed as argument is a working day.
     * @param date to test
     * @return true if the date passed as argument is a working day;
     *         false otherwise
     */
    public boolean isWorkingDay(Date date);
    /**
     * Checks if the date passed as argument is an holiday.
     * @param date to test
     * @return true if the date passed as argument is an holiday;
     *         false otherwise
     */
    public boolean isHoliday(Date date);
    /**
     * Calculates the number of days between start and
     * end date.
     * @param start start date
     * @param end end date
     * @return number of days between start and end date
     */
    public int daysBetween(Date start,Date end);
    /**
     * Calculates the number of occurrences of a given day of the week
     * between start and end date <p>
     * Example (dates are expressed with the format <bold>MM-DD-YY</bold>):<p>
     * <ul>
     * <li>daysOfWeekBetween(Calendar.THURSDAY, "03-23-01", "04-09-01")=2
     * <p> in this case the method counts the number of Thursdays 
     * between March 23, 2001 and April 09, 2001: since the result is 2, we know
     * that both March 29 and April 05 were Thursdays
     * </ul>
     * @param dayOfWeek day of week (Calendar.SUNDAY, Calendar.MONDAY etc.)
     * @param start start date
     * @param end end date
     * @return number of the given days of the week between start and end date
     */
    public int daysOfWeekBetween(int dayOfWeek,Date start,Date end);
    /**
     * Calculates the number of working days between start and
     * end date.
     * @param start start date
     * @param end end date
     * @return number of working days between start and end date
     */
    public int workingDaysBetween(Date start,Date end);
    /**
     * Calculates the number of days between start and
     * end date as a percentage of the days (365 or 366) in the year
     * @param start start date
     * @param end end date
     * @return number of days between start and end date as a percentage of a year
     */
    public double daysBetweenAsPercentAtYear(Date start,Date end);
    /**
     * Calculates the number of years between start and
     * end date.
     * @param start start date
     * @param end end date
     * @return number of years between start and end date
     */
    public double yearsBetween(Date start,Date end);
	/**
	 * Calculates the next working day
	 * @param date
	 * @return next working day
	 */
	public Date nextWorkingDay(Date date);
	/**
	 * Calculates the next holiday
	 * @param date
	 * @return next holiday
	 */
	public Date nextHoliday(Date date);
	/**
	 * Finds the index of the last payment date not after the given
	 * date in an ascending array of payment dates.
	 * @return index of the previous payment date
	 * @param dates array of payment dates
	 * @param date some date
	 */
	public int previousPaymentDate(Date[] dates,Date date);
	/**
	 * Finds the index of the first payment date not before the given
	 * date in an ascending array of payment dates.
	 * @return index of the next payment date
	 * @param dates array of payment dates
	 * @param date some date
	 */
	public int nextPaymentDate(Date[] dates,Date date);
}
