package syvodex.lib.calendar;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Skeletal implementation of a business calendar.
 * 
 * AbstractBusinessCalendar is an abstract class that contains 
 * common default implementations of the BusinessCalendar methods.
 *
 * To create a concrete business calendar, implement the method 
 * isHoliday(java.util.Calendar).
 */
public abstract class AbstractBusinessCalendar implements BusinessCalendar, Serializable{
	private String name;

	/**
	 * Creates  business calendar with the specified name. 
	 * This constructor should be called only by subclasses
	 * @param name the name of the business calendar
	 */
	protected AbstractBusinessCalendar(String name){
		this.name=name;
	}

	/**
	 * @see BusinessCalendar#getName
	 */
	public String getName(){
		return this.name;
	}

	/**
	 * The default implementation calls isHoliday(java.util.Calendar).
	 * @see BusinessCalendar#isWorkingDay
	 * @param date The date to test
	 * @return true if the date passed as argument is not an holiday;
	 *         false otherwise
	 */
	public boolean isWorkingDay(Date date){
		return !isHoliday(date);
	}

	/**
	 * The default implementation delegates to
	 * isHoliday(java.util.Calendar). 
	 * @see BusinessCalendar#isHoliday
	 * @param date The date to test
	 * @return true if the date passed as argument is an holiday;
	 *         false otherwise
	 */
	public boolean isHoliday(Date date){
		return isHoliday(BusinessCalendarUtilities.dateToCalendar(date));
	}

	/**
	 * Checks if the calendar passed as argument is an holiday.
	 * 
	 * @param date The calendar to test
	 * @return true if the date passed as argument is an holiday;
	 *         false otherwise
	 */
	protected abstract boolean isHoliday(Calendar date);

	// Number of milliseconds in consolidated, non scientific units

	/** Number of milliseconds in a second */
	public static final int MILLISECONDS_IN_A_SECOND = 1000;

	/** Number of milliseconds in a minute */
	public static final int MILLISECONDS_IN_A_MINUTE = MILLISECONDS_IN_A_SECOND*60;

	/** Number of milliseconds in an hour */
	public static final int MILLISECONDS_IN_A_HOUR = MILLISECONDS_IN_A_MINUTE*60;

	/** Number of milliseconds in a day */
	public static final int MILLISECONDS_IN_A_DAY = MILLISECONDS_IN_A_HOUR*24;

	/** Number of days in a week */
	public static final int DAYS_IN_A_WEEK = 7;

	/**
	 * Checks if start date is before end date.
	 * @param start start date to test
	 * @param end end date to test 
	 * @return true if start date is not after end date;
	 * false otherwise
	 */
	protected final boolean checkOrder(Calendar start, Calendar end){
		if (start.after(end)){
			return false;
		}
		return true;
	}

	/**
	 * Normalise a calendar. 
	 * The normalisation of a calendar is obtained by nulling 
	 * hours, minutes, seconds and milliseconds.
	 * @param cal calendar to be normalised
	 * @return date of normalised calendar
	 */
	private final long normalise(Calendar cal){
		// Nulls the time-of-day fields on a copy, leaving midnight of the same day in the
		// calendar's zone, so day differences ignore the clock time, also on a clock-change day.
		Calendar copy=(Calendar)cal.clone();
		copy.set(Calendar.HOUR_OF_DAY,0);
		copy.set(Calendar.MINUTE,0);
		copy.set(Calendar.SECOND,0);
		copy.set(Calendar.MILLISECOND,0);
		return copy.getTimeInMillis();
	}

	/**
	 * Checks if the input argument is a valid day of 
	 * the week
	 * @param dayOfWeek 
	 * @return true if the input argument is a valid day of the week;
	 * false otherwise
	 */
	protected final boolean checkDayOfWeek(int dayOfWeek){
		return (dayOfWeek==Calendar.MONDAY ||
				dayOfWeek==Calendar.TUESDAY ||
				dayOfWeek==Calendar.WEDNESDAY ||
				dayOfWeek==Calendar.THURSDAY ||
				dayOfWeek==Calendar.FRIDAY ||
				dayOfWeek==Calendar.SATURDAY ||
				dayOfWeek==Calendar.SUNDAY);
	}

	/**
	 * Calculates the number of days between start and
	 * end date.
	 * @param start start date
	 * @param end end date
	 * @see BusinessCalendar#daysBetween
	 * @return number of days between start and end date
	 */
	public int daysBetween(Date start,Date end){
		return daysBetween(BusinessCalendarUtilities.dateToCalendar(start),
				BusinessCalendarUtilities.dateToCalendar(end));
	}

	/**
	 * Implementation of daysBetween passing calendars instead 
	 * of dates as input arguments
	 * @param start start date
	 * @param end end date
	 * @see #daysBetween(Date,Date)
	 * @return number of days between start and end date
	 */
	private int daysBetween(Calendar start,Calendar end){
		// Equal dates pass this check and give 0.
		if (!checkOrder(start,end)){
			throw
				new IllegalArgumentException("start date must be before end date");
		}
		long startDate=normalise(start);
		// Rounds to whole days, so a day an hour short or long across a clock change still counts
		// as one day.
		return (int)Math.round((double)(normalise(end)-startDate)/MILLISECONDS_IN_A_DAY);
	}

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
	 * @see BusinessCalendar#daysOfWeekBetween
	 * @return number of the given days of the week between start and end date
	 */
	public int daysOfWeekBetween(int dayOfWeek,Date start,Date end){
		return daysOfWeekBetween(dayOfWeek,
				BusinessCalendarUtilities.dateToCalendar(start),
				BusinessCalendarUtilities.dateToCalendar(end));
	}

	/**
	 * Implementation of daysOfWeekBetween passing calendars instead 
	 * of dates as input arguments
	 * @param dayOfWeek day of week (Calendar.SUNDAY, Calendar.MONDAY etc.)
	 * @param start start date
 	 * @param end end date
	 * @see #daysOfWeekBetween(int,Date,Date)
	 * @return number of the given days of the week between start and end date
	 */
	private int daysOfWeekBetween(int dayOfWeek,Calendar start,Calendar end){
		if (!checkOrder(start,end)){
			throw
				new IllegalArgumentException("start date must be before end date");
		}
		if (!checkDayOfWeek(dayOfWeek)){
			throw
				new IllegalArgumentException("you must pass a day of week");
		}
		int startDayOfWeek=start.get(Calendar.DAY_OF_WEEK);
		// Step forward to the first occurrence of the day of week
		int stepsForward=0;
		// Moves the start forward until its weekday matches the requested one, at most six steps.
		// Comparing both sides mod 7 lets the counter run past SATURDAY (7) and wrap to SUNDAY
		// (1).
		while (dayOfWeek%DAYS_IN_A_WEEK!=(startDayOfWeek%DAYS_IN_A_WEEK)){
			startDayOfWeek++;
			stepsForward++;
		}
		long startDate=normalise(start)+stepsForward*MILLISECONDS_IN_A_DAY;
		// Step backwards to the last occurrence of the day of week
		int endDayOfWeek=end.get(Calendar.DAY_OF_WEEK);
		int stepsBackwards=0;
		// Moves the end back until its weekday matches, at most six steps. A counter that goes
		// below zero is mapped back into 0..6 before the comparison.
		while (dayOfWeek%DAYS_IN_A_WEEK!=(endDayOfWeek<0?
				DAYS_IN_A_WEEK+endDayOfWeek%DAYS_IN_A_WEEK:
				endDayOfWeek%DAYS_IN_A_WEEK)){
			endDayOfWeek--;
			stepsBackwards++;
		}
		long endDate=normalise(end)-stepsBackwards*MILLISECONDS_IN_A_DAY;
		// Rounds to whole days as daysBetween does, so a clock change between the ends is ignored.
		int days=(int)Math.round((double)(endDate-startDate)/MILLISECONDS_IN_A_DAY);
		// After both moves the start is past the end, so the range holds no occurrence of the day.
		if (days<0){
			return 0;
		}
		// Both ends now fall on the requested weekday, so the span is a multiple of seven days.
		// Example: 3 Thursdays spanning 14 days gives 1 + 14 / 7 = 3.
		return 1+days/DAYS_IN_A_WEEK;
	}

	/**
	 * Calculates the number of working days between start and
	 * end date.
	 * @param start start date
	 * @param end end date
	 * @see BusinessCalendar#workingDaysBetween
	 * @return number of working days between start and end date
	 */
	public int workingDaysBetween(Date start,Date end){
		return workingDaysBetween(BusinessCalendarUtilities.dateToCalendar(start),
				BusinessCalendarUtilities.dateToCalendar(end));
	}

	/**
	 * Implementation of workingDaysBetween passing calendars instead 
	 * of dates as input arguments
	 * @param start start date
	 * @param end end date
	 * @see #workingDaysBetween(Date,Date)
	 * @return number of working days between start and end date
	 */
	private int workingDaysBetween(Calendar start,Calendar end){
		// Both end points must be working days. The count covers the days after start up to and
		// including end, so the start day itself is never counted.
		if (isHoliday(start) || isHoliday(end)){
			throw
				new IllegalArgumentException("start date and end date " +
				"must be working days");
		}
		int steps=0;
		int res=0;
		// Steps forward one day at a time, so the cost grows with the length of the range.
		while (normalise(start)<normalise(end)){
			start.add(Calendar.DATE,1);
			steps++;
			if (!isHoliday(start)){
				res++;
			}
			// Stops on a calendar-day match, so a later time of day on end does not add an extra
			// step.
			if ((start.get(Calendar.YEAR)==end.get(Calendar.YEAR)) &&
					(start.get(Calendar.MONTH)==end.get(Calendar.MONTH)) &&
					(start.get(Calendar.DATE)==end.get(Calendar.DATE))){
				break;
			}
		}
		// The start calendar was stepped forward in place. This restores it so the caller's object
		// is not left changed.
		start.add(Calendar.DATE,-steps);
		return res;
	}

	/**
	 * Calculates the number of days between start and
	 * end date as a percentage of the days (365 or 366) in the year
	 * @param start start date
	 * @param end end date
	 * @see BusinessCalendar#daysBetweenAsPercentAtYear
	 * @return number of days between start and end date as a percentage of a year
	 */
	public double daysBetweenAsPercentAtYear(Date start,Date end){
		return daysBetweenAsPercentAtYear(
			BusinessCalendarUtilities.dateToCalendar(start),
			BusinessCalendarUtilities.dateToCalendar(end));
	}

	/**
	 * Implementation of daysBetweenAsPercentAtYear passing calendars instead 
	 * of dates as input arguments
	 * @param start start date
	 * @param end end date
	 * @see #daysBetweenAsPercentAtYear(Date,Date)
	 * @return number of days between start and end date as a percentage of a year
	 */
	private double daysBetweenAsPercentAtYear(Calendar start,Calendar end){
		if (!checkOrder(start,end)){
			throw
				new IllegalArgumentException("start date must be before end date");
		}
		// Check how many years have to be processed
		double totDays=start.getActualMaximum(Calendar.DAY_OF_YEAR);
		int k=0;
		int startYear=start.get(Calendar.YEAR);
		int endYear=end.get(Calendar.YEAR);
		long startTime=start.getTimeInMillis();
		while (startYear<endYear){
			k++;
			startYear++;
			// Steps start forward one year at a time to read each later year's length. It is
			// undone after the loop, before daysBetween uses start.
			start.add(Calendar.YEAR,1);
			totDays+=start.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		start.setTimeInMillis(startTime);
		// Divides the day count by the average year length over the years touched. Example: one
		// year of 365 days and one of 366 give totDays 731; 100*2*365/731 is about 99.86.
		return (100*(1+k)*daysBetween(start,end)/totDays);
	}

	/**
	 * Calculates the number of years between start and
	 * end date.
	 * @param start start date
	 * @param end end date
	 * @see BusinessCalendar#yearsBetween
	 * @return number of years between start and end date
	 */
	public double yearsBetween(Date start,Date end){
		return yearsBetween(BusinessCalendarUtilities.dateToCalendar(start),
				BusinessCalendarUtilities.dateToCalendar(end));
	}

	/**
	 * Implementation of yearsBetween passing calendars instead 
	 * of dates as input arguments
	 * @param start start date
	 * @param end end date
	 * @see #yearsBetween(Date,Date)
	 * @return number of years between start and end date
	 */
	private double yearsBetween(Calendar start,Calendar end){
		// Use percentage of days in a year between two dates
		return (daysBetweenAsPercentAtYear(start,end)/100);
	}

	/**
	 * Calculates the next working day
	 * @param date
	 * @see BusinessCalendar#nextWorkingDay
	 * @return next working day
	 */
	public Date nextWorkingDay(Date date){
		return nextWorkingDay(BusinessCalendarUtilities.dateToCalendar(date)).getTime();
	}

	/**
	 * Implementation of nextWorkingDay passing calendars instead 
	 * of dates as input arguments
	 * @param date
	 * @see #nextWorkingDay(Date)
	 * @return next working day
	 */
	private Calendar nextWorkingDay(Calendar date){
		// Counts the days moved so the argument can be stepped back afterwards. The caller gets a
		// clone, and the argument returns to its initial date.
		int steps=0;
		// The do loop always moves at least one day, so the given date itself is never returned,
		// even when it is a working day.
		do{
			steps++;
			date.add(Calendar.DATE,1);
		} while (isHoliday(date));
		Calendar copyDate=(Calendar)date.clone();
		// Return to initial date
		date.add(Calendar.DATE,-steps);
		return copyDate;
	}

	/**
	 * Calculates the next holiday
	 * @param date
	 * @see BusinessCalendar#nextHoliday
	 * @return next holiday
	 */
	public Date nextHoliday(Date date){
		return nextHoliday(BusinessCalendarUtilities.dateToCalendar(date)).getTime();
	}

	/**
	 * Implementation of nextHoliday passing calendars instead 
	 * of dates as input arguments
	 * @param date
	 * @see #nextHoliday(Date)
	 * @return next holiday
	 */
	private Calendar nextHoliday(Calendar date){
		// Same walk as nextWorkingDay, stopping on the first holiday strictly after the date.
		int steps=0;
		do{
			steps++;
			date.add(Calendar.DATE,1);
		} while (!isHoliday(date));
		Calendar copyDate=(Calendar)date.clone();
		// Return to initial date
		date.add(Calendar.DATE,-steps);
		return copyDate;
	}

	/**
	 * Finds the index of the last payment date not after the given
	 * date in an ascending array of payment dates.
	 * @param dates array of payment dates
	 * @param date some date
	 * @see BusinessCalendar#previousPaymentDate
	 * @return index of the previous payment date
	 */
	public int previousPaymentDate(Date[] dates,Date date){
		// The array must not be empty, because the search below reads its first and last elements
		// without checking.
		if (dates==null||dates.length==0){
			throw
				new IllegalArgumentException("at least one payment date is needed");
		}
		Calendar[] cals=new Calendar[dates.length];
		int k=0;
		for (k=0; k<dates.length; k++){
			cals[k]=BusinessCalendarUtilities.dateToCalendar(dates[k]);
		}
		return previousPaymentDate(cals,BusinessCalendarUtilities.dateToCalendar(date));
	}

	/**
	 * Implementation of previousPaymentDate passing calendars instead 
	 * of dates as input arguments
	 * @param dates array of payment dates
	 * @param date some date
	 * @see #previousPaymentDate(Date[],Date)
	 * @return index of the previous payment date
	 */
	private int previousPaymentDate(Calendar[] dates,Calendar date){
		long targetDate=normalise(date);
		// Initial checks
		if (targetDate<normalise(dates[0])){
			throw
				new IllegalArgumentException("date must be after the first payment date");
		}
		if (targetDate>normalise(dates[dates.length-1])){
			return (dates.length-1);
		}
		int min=0;
		int max=dates.length-1;
		// The array must be sorted in ascending order. Times of day are ignored because only
		// normalised dates are compared.
		int n=(min+max)/2; // Integer division (floor)
		int counter=0;
		while ((min<max)){
			n=(min+max)/2; // Integer division (floor)
			long paymentDateN=normalise(dates[n]);
			if (paymentDateN==targetDate){
				return n;
			}
			if (paymentDateN<targetDate){
				min=n+1;
			}
			else{ // paymentDateN>targetDate
				max=n-1;
			}
		}
		// The loop can end with min one past the answer. This check picks min or min-1.
		if (normalise(dates[min])<=targetDate){
			return min;
		}
		return min-1;
	}

	/**
	 * Finds the index of the first payment date not before the given
	 * date in an ascending array of payment dates.
	 * @param dates array of payment dates
	 * @param date some date
	 * @see BusinessCalendar#nextPaymentDate
	 * @return index of the next payment date
	 */
	public int nextPaymentDate(Date[] dates,Date date){
		if (dates==null||dates.length==0){
			throw
				new IllegalArgumentException("at least one payment date is needed");
		}
		Calendar[] cals=new Calendar[dates.length];
		int k=0;
		for (k=0; k<dates.length; k++){
			cals[k]=BusinessCalendarUtilities.dateToCalendar(dates[k]);
		}
		return nextPaymentDate(cals,BusinessCalendarUtilities.dateToCalendar(date));
	}

	/**
	 * Implementation of nextPaymentDate passing calendars instead 
	 * of dates as input arguments
	 * @param dates array of payment dates
	 * @param date some date
	 * @see #nextPaymentDate(Date[],Date)
	 * @return index of the next payment date
	 */
	private int nextPaymentDate(Calendar[] dates,Calendar date){
		long targetDate=normalise(date);
		// Initial checks
		if (targetDate>normalise(dates[dates.length-1])){
			throw
				new IllegalArgumentException("date must be before the last payment date");
		}
		if (targetDate<normalise(dates[0])){
			return 0;
		}
		// Reuses the previous-date search. An exact match is the answer, otherwise the next index
		// is.
		int n=previousPaymentDate(dates,date);
		if (normalise(dates[n])==normalise(date)){
			return n;
		}
		return n+1;
	}
}
