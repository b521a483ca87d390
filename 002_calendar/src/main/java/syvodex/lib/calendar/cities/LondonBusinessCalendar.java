package syvodex.lib.calendar.cities;

import java.util.Calendar;

import syvodex.lib.calendar.AbstractBusinessCalendar;
import syvodex.lib.calendar.BusinessCalendarUtilities;

/**
 * Business calendar whose holidays are those of the London business calendar.
 * The holiday list is:
 * <ul>
 * <li> Saturdays and Sundays </li>
 * <li> New Year's Day (January 1) </li>
 * <li> New Year Day's Bank Holiday </li>
 * <li> Good Friday </li>
 * <li> Easter Monday </li>
 * <li> Early May Bank Holiday (first Monday in May) </li>
 * <li> Spring Bank Holiday (last Monday in May, replaced by June 3 and 4 in 2002) </li>
 * <li> Summer Bank Holiday (last Monday in August) </li>
 * <li> Christmas Day (December 25) </li>
 * <li> Christmas Day's Bank Holiday </li>
 * <li> Boxing Day (Dec.26) </li>
 * <li> December 31, 1999 </li>
 * </ul>
 */
public final class LondonBusinessCalendar extends AbstractBusinessCalendar {

	static private LondonBusinessCalendar instance = new LondonBusinessCalendar();

	/**
	 * Returns an instance of the London business calendar
	 */
	public static LondonBusinessCalendar getInstance(){
		return instance;
	}

	/**
	 * London Calendars constructor
	 */
	private LondonBusinessCalendar(){
		super("London");
	}

	/**
	 * Checks if the date passed as argument is an holiday.
	 * A date is an holiday if it is a day belonging to the holiday list stated above.
	 * @return true if the date passed as argument is an holiday;
	 * false otherwise
	 */
	protected boolean isHoliday(Calendar date){
		// Weekends
		if (DefaultBusinessCalendar.getInstance().isHoliday(date)){
			return true;
		}
		int dd = date.get(Calendar.DATE);
		int mm = date.get(Calendar.MONTH);
		int yyyy = date.get(Calendar.YEAR);
		int wd = date.get(Calendar.DAY_OF_WEEK);
		int dy = date.get(Calendar.DAY_OF_YEAR);

		// dy is compared with the day of the year returned for Easter Monday. Good Friday is taken
		// as the day three before it.
		int d = BusinessCalendarUtilities.catholicEasterMonday(yyyy);

		//New Years Day (and bank day)
		if (
			//New Year's Day (January 1)
			//When January 1 falls on a weekend, the following Monday is taken off
			( (dd == 1 || (dd==2 || dd==3) && (wd==2)) && mm == 0)
			//Good Friday
			|| (dy == (d-3))
			//-----------------------------
			//Easter Monday
			|| (dy == d)
			//-----------------------------
			//First Monday in May
			|| ( (dd <= 7) && (wd ==2) && (mm == 4))
			//-----------------------------
			//Spring Bank Holiday (last Monday in May) except in 2002
			|| ( (dd >= 25) && (wd ==2) && (mm == 4) && (yyyy != 2002))
			//-----------------------------
			//Spring Bank Holiday Queen's Golden Jubilee weekend (3rd and 4th June)
			|| (
				(
					(dd == 3) || (dd == 4)
					)
				&& (mm == 5) && (yyyy == 2002))
			//-----------------------------
			//Summer Bank Holiday (last Monday in August)
			|| (((dd >= 25) && (wd==2)) && (mm == 7))
			//-----------------------------
			//Christmas Day (December 25 bank holiday)
			//When Christmas Day falls on a weekend, the following Monday or Tuesday replaces it
			|| (
				(
					(dd == 25)
					|| (
						(dd==27) && ((wd==2) || (wd==3))
						)
					)
				&& (mm == 11))
			//-----------------------------
			//Christmas Day's Bank Holiday (December 26)
			|| (
				(
					(dd == 26)
					|| (
						(dd == 28) && ((wd==2) || (wd==3))
						)
					)
				&& (mm == 11))
			// millennium extra bank holiday
			|| (
				(dd == 31)
				&& (mm == 11)
				&& (yyyy == 1999)
				)
			) {
			return true;
		}
		return false;
	}
}
