package syvodex.lib.calendar.cities;

import java.util.Calendar;

import syvodex.lib.calendar.AbstractBusinessCalendar;
import syvodex.lib.calendar.BusinessCalendarUtilities;

/**
 * Business calendar whose holidays are those of the New York business calendar.
 * <p>
 * The holiday list is:
 * 
 * <ul>
 * <li> New Year's day - January, 1 </li>
 * <li> Dr. Martin Luther King, Jr.'s birthday - third Monday in January </li>
 * <li> President's Day - third Monday in February </li>
 * <li> Memorial day - last Monday in May </li>
 * <li> Independence day - July, 4 </li>
 * <li> Labor day - first Monday in September </li>
 * <li> Columbus day - second Monday in October </li>
 * <li> Veteran's day - November, 11 </li>
 * <li> Thanksgiving day - fourth Thursday in November </li>
 * <li> Christmas day - December, 25 </li>
 * </ul>
 * <p>
 */
public final class NewYorkBusinessCalendar extends AbstractBusinessCalendar{
	static private NewYorkBusinessCalendar instance=
		new NewYorkBusinessCalendar();

	/**
	 * Returns an instance of the New York business calendar
	 */
	public static NewYorkBusinessCalendar getInstance(){
		return instance;
	}

	/**
	 * New York Calendars constructor
	 */
	private NewYorkBusinessCalendar(){
		super("New York");
	}

	/**
	 * Checks if the date passed as argument is an holiday.
	 * A date is an holiday if it is a day belonging to the holiday list stated above.
	 * @return true if the date passed as argument is an holiday;
	 *         false otherwise
	 */
	protected boolean isHoliday(Calendar date){
		// Weekends
		if (DefaultBusinessCalendar.getInstance().isHoliday(date)){
			return true;
		}
		
		int dd=date.get(Calendar.DATE);
		int mm=date.get(Calendar.MONTH);
		int yyyy=date.get(Calendar.YEAR);
		int wd=date.get(Calendar.DAY_OF_WEEK);
		int dy=date.get(Calendar.DAY_OF_YEAR);
		
		int d=BusinessCalendarUtilities.catholicEasterMonday(yyyy);
		
		// The expression is negated, so a date matching none of the rules is a working day.
		if (!(
				// New Year's Day (January 1)
				// When January 1 falls on a Sunday, the following Monday is taken off
				(((dd == 1) || ((dd==2) && (wd == 2))) && (mm == 0))
				// When January 1 falls on a Saturday, the previous Friday is taken off
				|| ((dd == 31) && (wd == 6) && (mm == 11))
				// M.L.King's birthday
				|| (		(wd == 2) // the day is Monday
				&& ((dd >= 15) && (dd <= 21)) // third Monday in January
				&& (mm == 0)
				)
				// Independence day
				|| (((dd == 4)
				|| ((dd == 5) && (wd == 2))
				|| ((dd == 3) && (wd == 6)))
				// observed on Friday or Monday when falling on a weekend
				&& (mm == 6))
				// President's day
				|| (		(wd == 2) // the day is Monday
				&& ((dd >= 15) && (dd <= 21)) // third Monday in February
				&& (mm == 1)
				)
				// Memorial day
				|| (		(wd == 2) // the day is Monday
				&& (dd >= 25) // last Monday in May
				&& (mm == 4)
				)
				// Labor day
				|| (		(wd == 2) // the day is Monday
				&& (dd <= 7) // the first Monday
				&& (mm == 8)
				)
				// Columbus day
				|| (		(wd == 2) // the day is Monday
				&& (dd > 7) && (dd <= 14) // the second Monday
				&& (mm == 9)
				)
				// Veteran's day
				|| (((dd == 11)
				|| ((dd == 12) && (wd == 2))
				|| ((dd == 10) && (wd == 6)))
				// observed on Friday or Monday when falling on a weekend
				&& (mm == 10))
				// Thanksgiving day
				|| (		(wd == Calendar.THURSDAY) // the day is Thursday
				&& ((dd >= 22) && (dd <= 28))
				&& (mm == 10)
				)
				// Xmas Day
				|| (((dd == 25)
				|| ((dd == 26) && (wd == Calendar.MONDAY))
				|| ((dd == 24) && (wd == 6)))
				// observed on Friday or Monday when falling on a weekend
				&& (mm == 11))
				)){
			return false;
		}
		return true;
	}
}
