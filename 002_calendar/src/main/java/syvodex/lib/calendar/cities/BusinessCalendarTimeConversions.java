package syvodex.lib.calendar.cities;

import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.BusinessCalendarUtilities;

public class BusinessCalendarTimeConversions {
	// Prevent accidental creation of instances
	private BusinessCalendarTimeConversions(){
	}

	/**
	 * Number of years between two given dates (as double).
	 * @param start start date as java.util.Date
	 * @param end end date as java.util.Date
	 * @param calendar business calendar as BusinessCalendar
	 * @return number of years between the two given dates as double
	 */
	public static double yearsBetweenAsDouble(Date start,Date end,
		BusinessCalendar calendar){
		// A null calendar falls back to the instance returned for a null name.
		if (calendar==null){
			calendar=
				BusinessCalendarUtilities.getInstance(null);
		}
		return calendar.yearsBetween(start,end);
	}

	/**
	 * Number of years between two given dates (as double).
	 * @param start start date as java.util.Date
	 * @param end end date as java.util.Date
	 * @param calendarName business calendar name as String
	 * @return number of years between the two given dates as double
	 */
	public static double yearsBetweenAsDouble(Date start,Date end,
		String calendarName){
		return yearsBetweenAsDouble(start,end,
			BusinessCalendarUtilities.getInstance(calendarName));
	}

	/**
	 * Number of years between two given dates (as integer).
	 * @param start start date as java.util.Date
	 * @param end end date as java.util.Date
	 * @param calendar business calendar as BusinessCalendar
	 * @return number of years between the two given dates as integer
	 */
	public static int yearsBetweenAsInteger(Date start,Date end,
		BusinessCalendar calendar){
		if (calendar==null){
			calendar=
				BusinessCalendarUtilities.getInstance(null);
		}
		// Floor turns the fraction into whole years. Example: 1.9 years gives 1.
		return (int)Math.floor(calendar.yearsBetween(start,end));
	}

	/**
	 * Number of years between two given dates (as int).
	 * @param start start date as java.util.Date
	 * @param end end date as java.util.Date
	 * @param calendarName business calendar name as String
	 * @return number of years between the two given dates as int
	 */
	public static int yearsBetweenAsInteger(Date start,Date end,
		String calendarName){
		return yearsBetweenAsInteger(start,end,
			BusinessCalendarUtilities.getInstance(calendarName));
	}

	/**
	 * Interval of years between a settlement date
	 * and an array of payment dates.
	 * The settlement date is the same for all payment dates
	 * while a (different) payment date is associated to each element
	 * of the array. The output is a double precision expressing
	 * the interval between two dates as a fraction of years.
	 * The array of time intervals has the same size of
	 * the array of payment dates
	 * @param settlement settlement date
	 * @param schedule array of payment dates
	 * @param calendar business calendar
	 * @return array of time intervals as fractions of years
	 */
	public static double[] yearsBetweenAsDoubleArray(Date settlement,
		Date[] schedule,
		BusinessCalendar calendar){
		// The result has one entry per schedule date, each measured from the same settlement date.
		double[] schedFractions=new double[schedule.length];
		if (calendar==null) calendar=
			BusinessCalendarUtilities.getInstance(null);
		int k=0;
		for (k=0; k<schedule.length; k++){
			schedFractions[k]=calendar.yearsBetween(settlement,
				schedule[k]);
		}
		return schedFractions;
	}

	/**
	 * Interval of years between a settlement date
	 * and an array of payment dates.
	 * The settlement date is the same for all payment dates
	 * while a (different) payment date is associated to each element
	 * of the array. The output is a double precision expressing
	 * the interval between two dates as a fraction of years.
	 * The array of time intervals has the same size of
	 * the array of payment dates
	 * @param settlement settlement date
	 * @param schedule array of payment dates
	 * @param calendarName name of the business calendar
	 * @return array of time intervals as fractions of years
	 */
	public static double[] yearsBetweenAsDoubleArray(Date settlement,
		Date[] schedule,
		String calendarName){
		return yearsBetweenAsDoubleArray(settlement,schedule,
			BusinessCalendarUtilities.getInstance(calendarName));
	}

	/**
	 * Number of days between two given dates (as double).
	 * @param start start date as java.util.Date
	 * @param end end date as java.util.Date
	 * @param calendar business calendar as BusinessCalendar
	 * @return number of days between the two given dates as double
	 */
	public static double daysBetweenAsDouble(Date start,Date end,
		BusinessCalendar calendar){
		if (calendar==null){
			calendar=
				BusinessCalendarUtilities.getInstance(null);
		}
		return calendar.daysBetween(start,end);
	}

	/**
	 * Number of days between two given dates (as double).
	 * @param start start date as java.util.Date
	 * @param end end date as java.util.Date
	 * @param calendarName business calendar name as String
	 * @return number of days between the two given dates as double
	 */
	public static double daysBetweenAsDouble(Date start,Date end,
		String calendarName){
		return daysBetweenAsDouble(start,end,
			BusinessCalendarUtilities.getInstance(calendarName));
	}

	/**
	 * Pairwise interval of years between start and end dates,
	 * for as many pairs as the shorter array holds.
	 * @param starts array of start dates
	 * @param ends array of end dates
	 * @param calendar business calendar
	 * @return array of time intervals as fractions of years
	 */
	private static double[] yearsBetweenAsDoubleArray(Date[] starts,
		Date[] ends,
		BusinessCalendar calendar){
		// Pairs beyond the shorter array are ignored.
		int nDates=Math.min(starts.length,ends.length);
		double[] schedFractions=new double[nDates];
		int k=0;
		for (k=0; k<nDates; k++){
			schedFractions[k]=calendar.yearsBetween(starts[k],
				ends[k]);
		}
		return schedFractions;
	}

	/**
	 * Coupon value net of the interest accrued from the first date
	 * to the settlement date.
	 * @param cpnValue coupon value
	 * @param firstDate first date of the accrual period
	 * @param settlement unused
	 * @param settlementDate settlement date
	 * @param dates schedule of coupon payment dates
	 * @param date unused
	 * @param YearsDayCountFractions year fractions of the coupon periods
	 * @param conventionName day count convention
	 * @return coupon value less the accrued interest
	 */
	public static double accruedInterest(double cpnValue,
		Date firstDate,
		Date settlement,
		Date settlementDate,
		Date[] dates,
		Date date,
		double[] YearsDayCountFractions,
		String conventionName){
		double accrued=0.0D;
		// Scans only as far as both the dates and the fractions arrays reach.
		int targetDaysIndex=Math.min(dates.length,YearsDayCountFractions.length);
		int i=0;
		// Control here if settlement is before the first coupon payment date
		while ((i<targetDaysIndex)&&
			(settlementDate.compareTo(dates[i])>0)){
			firstDate=dates[i];
			i++;
		}
		// Any payment date before the settlement date aborts the call. That means accrual is only
		// computed for the first period.
		if (i>0){
			throw
				new IllegalArgumentException("The settlement of the contract takes place " +
				"after the first coupon payment. Please either " +
				"take out the first coupon payment or move the settlement " +
				"before the first coupon payment.\n");
		}
		else{ // compute accrued
			int firstDateDays=
				DayCountConventions.
					daysBetween(firstDate,settlementDate,conventionName);
			int dateDays=
				DayCountConventions.daysBetween(firstDate,
					dates[i],conventionName);
			// The accrued part is the first period's year fraction scaled by elapsed days over
			// period days. A zero or negative period length leaves accrued at 0.
			if (dateDays>0) accrued=
				YearsDayCountFractions[i]*firstDateDays/dateDays;
		}
		return (cpnValue-accrued);
	}
}
