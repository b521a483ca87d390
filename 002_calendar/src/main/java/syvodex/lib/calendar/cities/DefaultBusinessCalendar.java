package syvodex.lib.calendar.cities;

import java.util.Calendar;

import syvodex.lib.calendar.AbstractBusinessCalendar;

/**
 * Default business calendar implementation, supporting
 * weekends. This calendar should not be used
 * to calculate  financial instruments  evaluations
 * because it is not compliant to any actual exchange
 * calendar.
 * The default weekend is constructed as a
 * nontrading day on a weekly basis (Saturday and Sunday).
 */
public class DefaultBusinessCalendar extends AbstractBusinessCalendar{
	/**
	 *  Unique instance of the class.
	 */
	static private DefaultBusinessCalendar instance=new DefaultBusinessCalendar("DEFAULT");
	/**
	 * Returns the default business calendar.
	 */
	public static DefaultBusinessCalendar getInstance(){
		return instance;
	}
	private DefaultBusinessCalendar(String name){
		super(name);
	}
	/**
	 * Default implementation checks for 
	 * weekend
	 */
	public boolean isHoliday(Calendar date){
		// Check for weekend.
		if (Calendar.SATURDAY==date.get(Calendar.DAY_OF_WEEK) ||
				Calendar.SUNDAY==date.get(Calendar.DAY_OF_WEEK)){
			// Saturday and Sunday are holidays here. The other city calendars call this first, so
			// every one of them treats weekends as holidays.
			return true;
		}
		return false;
	}
}
