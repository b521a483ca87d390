package syvodex.lib.calendar.cities;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import syvodex.lib.calendar.BusinessCalendarUtilities;

public final class DayCountConventions
	{
	/**
	 * US 30/360 day count convention.
	 */
	public static final String US_30_360 = "30/360";
	/**
	 * European 30/360 day count convention.
	 */
	public static final String EUROPE_30_360 = "30/360E";
	/**
	 * Actual/actual day count convention.
	 */
	public static final String ACTUAL_ACTUAL = "A/A";
	public static final String ACTUAL_360 = "A/360";
	public static String ACTUAL_365 = "A/365";

	/**
	 * Prevent accidental creation of instances
	 */
	private DayCountConventions()
		{
		}

	/**
	 * Returns the number of days between two dates.
	 * See also {@link syvodex.lib.calendar.BusinessCalendar  BusinessCalendar}, that gives number of days according to a specific business calendar.
	 * @param start  the "date" fixing the start point in the period of days
	 * @param end    the "date" fixing the end point in the period of days
	 * @param name   convention used. If this is anything different from
	 *               "30/360", "30/360E", then the method will
	 *               return the "A/A"-difference
	 * @return number of days between start and end
	 */
	public static int daysBetween(Date start, Date end, String name)
		{
		return DayCountConventions.daysBetween(BusinessCalendarUtilities.dateToCalendar(start), BusinessCalendarUtilities.dateToCalendar(end), name);
		}

	private static int daysBetween(Calendar start, Calendar end, String name)
		{
		// use actual/actual convention
		if ((name == null) || name.equals(""))
			{
			// A null or empty name is treated as actual/actual.
			name = ACTUAL_ACTUAL;
			}

		// use us 30/360 convention
		if (name.equals(US_30_360))
			{
			// Changes the calendar passed in. The public overload passes freshly converted
			// calendars, but a direct caller's object would be modified.
			if (31 == start.get(Calendar.DATE))
				{
				start.add(Calendar.DATE, -1);
				}
			if ((31 == end.get(Calendar.DATE)) && (30 == start.get(Calendar.DATE)))
				{
				end.add(Calendar.DATE, -1);
				}
			// Each month counts as 30 days and each year as 360. Example: Jan 15 to Mar 15 of the
			// same year gives 2 * 30 = 60.
			return (((end.get(Calendar.YEAR)) - (start.get(Calendar.YEAR))) * 360 + ((end.get(Calendar.MONTH)) - (start.get(Calendar.MONTH))) * 30 + ((end.get(Calendar.DATE)) - (start.get(Calendar.DATE))));
			}
		// use european 30/360 convention
		if (name.equals(EUROPE_30_360))
			{
			if (31 == start.get(Calendar.DATE))
				{
				start.add(Calendar.DATE, -1);
				}
			// In the European rule, day 31 of the end date always becomes 30, whatever the start
			// day is.
			if (31 == end.get(Calendar.DATE))
				{
				end.add(Calendar.DATE, -1);
				}
			return (((end.get(Calendar.YEAR)) - (start.get(Calendar.YEAR))) * 360 + ((end.get(Calendar.MONTH)) - (start.get(Calendar.MONTH))) * 30 + ((end.get(Calendar.DATE)) - (start.get(Calendar.DATE))));
			}
		// use actual/actual convention: the calendar days from start to end
		return (int) ChronoUnit.DAYS.between(LocalDate.ofInstant(start.toInstant(), start.getTimeZone().toZoneId()), LocalDate.ofInstant(end.toInstant(), end.getTimeZone().toZoneId()));
		}
	}
