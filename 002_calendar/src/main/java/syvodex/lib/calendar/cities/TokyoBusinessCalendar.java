package syvodex.lib.calendar.cities;

import java.util.Calendar;

import syvodex.lib.calendar.AbstractBusinessCalendar;
import syvodex.lib.calendar.BusinessCalendarUtilities;

/**
 * Business calendar whose holidays are those of the Tokyo business calendar.
 * This calendar also takes into account past events.
 * <p>
 * The holiday list is:
 * 
 * <ul>
 * <li> New Year's Day (Shogatsu) - January, 1 </li>
 * <li> Second day of New Year (without name) - January, 2 </li>
 * <li> Third day of New Year (without name) - January, 3 </li>
 * <li> Adults Day (Seijin-no-hi) </li>
 * <li> National Foundation Day (Kenkoku-Kinen-no-Hi) </li>
 * <li> Vernal Equinox (Shunbun-no-hi) </li>
 * <li> Greenery Day </li>
 * <li> Constitution Day (Kenpo Kinenbi) </li>
 * <li> Nation's Holiday (Kokumin-no-kyujitsu) </li>
 * <li> Children's Day (Kodomo-no-hi) </li>
 * <li> Marine Day </li>
 * <li> Respect for the Aged Day (Keiro-no-hi) </li>
 * <li> Autumnal Equinox (Shubun-no-hi) </li>
 * <li> Health-Sports Day</li>
 * <li> Cultural Day (Bunka-no-hi) </li>
 * <li> Labor Thanks-giving Day (Kinro-Kansha-no-hi) </li>
 * <li> The Emperor's Birthday (from 1989) (Tenno-tanjobi) </li>
 * <li> New Year's Eve </li>
 * </ul>
 * <p>
 * Past events are:
 * <ul>
 * <li> Marriage of the Emperor </li>
 * <li> Rites of Imperial Funeral </li>
 * <li> Enthronement Ceremony </li>
 * <li> Marriage of the Crown Prince </li>
 * </ul>
 * <p>
 */

public final class TokyoBusinessCalendar extends AbstractBusinessCalendar{

	static private TokyoBusinessCalendar instance = new TokyoBusinessCalendar();    

	/**
	 * Returns an instance of the Tokyo business calendar
	 */
	public static TokyoBusinessCalendar getInstance(){
		return instance;
	}

	/**
	 * Tokyo Calendars constructor
	 */
	private TokyoBusinessCalendar(){		
		super("Tokyo");   

		// Saving useful dates
		marriageOfPrinceAkihito = Calendar.getInstance();
		// Only the date fields are set; the time of day stays that of creation.
		marriageOfPrinceAkihito.set(1959, 3, 10);    

		ritesOfImperialFuneral = Calendar.getInstance();  
		ritesOfImperialFuneral.set(1989,1, 24);

		enthronementCeremony = Calendar.getInstance();       
		enthronementCeremony.set(1990, 10,12);

		marriageOfPrinceNaruhito = Calendar.getInstance();       

		marriageOfPrinceNaruhito.set(1993, 5,9) ;     
	}

	/**
	 * These fields are static but filled in the constructor, so they are null until the single
	 * instance has been built.
	 */
	static private Calendar marriageOfPrinceAkihito;   
	static private Calendar ritesOfImperialFuneral;    
	static private Calendar enthronementCeremony;    
	static private Calendar marriageOfPrinceNaruhito;   

	/**
	 * Checks if the date passed as argument is an holiday.
	 * A date is an holiday if it is a day belonging to the holiday list stated above.
	 * @return true if the date passed as argument is an holiday;
	 * false otherwise
	 */

	protected boolean isHoliday(Calendar date){
		// Weekends
		if (DefaultBusinessCalendar.getInstance().isHoliday(date))   return true;

		int dd = date.get(Calendar.DATE);
		int mm = date.get(Calendar.MONTH);
		int yyyy = date.get(Calendar.YEAR);
		int wd = date.get(Calendar.DAY_OF_WEEK);
		int dy = date.get(Calendar.DAY_OF_YEAR);
		// The day of the month for each equinox in this year. It is compared only with dd in March
		// (d) and September (d1).
		int d = BusinessCalendarUtilities.vernalEquinox(yyyy);
		int d1 = BusinessCalendarUtilities.autumnalEquinox(yyyy);

		// Substitute rules mostly add only the Monday after a Sunday holiday, because the weekend
		// check above already covers that Sunday.
		if (
			// New Year holiday - three days
			// Jan. 1, 2 and 3
			((dd == 1) && (mm == 0))
			|| ((dd == 2) && (mm == 0))
			|| ((dd == 3) && (mm == 0))
			// Adults Day (Coming of Age Day)
			// Jan. 15 before 2000, second Monday in January from 2000
			|| (
				((dd==15) || (
					(dd==16) && (wd==2))
					) && (mm == 0) && (yyyy < 2000)
				)
			|| (
				(wd == 2)
				&& ((dd >= 8) && (dd <= 14))
				&& ((mm == 0) && (yyyy >= 2000))
				)
			// National Foundation Day
			// Feb, 11
			|| (
				((dd == 11) || ((dd == 12) && (wd == 2))) 
				&& 
				(mm == 1)
				)
			// Vernal Equinox (Shunbun no hi)
			|| (
				((dd == d) || ((dd == (d+1)) && (wd == 2)))
				&&
				(mm == 2)
				)
			// Greenary Day (Midori-no-hi)
			|| (
				((dd == 29) || ((dd == 30) && (wd == 2)))
				&& 
				(mm == 3)
				) 
			// Constitution Day
			// May, 3
			|| (		
				(		(dd == 3) 
				)&&( 
						(mm == 4)
				)
				)
			// National Holiday
			// May, 4
			|| (
				(dd == 4) && (mm == 4)
				)
			//Children's Day
			|| (
				((dd == 5) || ((dd == 6) && (wd == 2)))
				&&
				(mm == 4)
				)
			// Marine Day
			|| (
				(wd == 2)
				&& ((dd >= 15) && (dd <= 21))
				&& ((mm == 6) && (yyyy >= 2003))
				)
			|| (
				(
					(dd == 20) || ((dd == 21) && (wd == 2))
					)
				&&
				(mm == 6)
				&&
				(yyyy >= 1996)
				&&
				(yyyy < 2003)
				)	 
			// Respect for the Aged Day (Keiro-no-hi)
			// Third Monday in September from 2003, Sep. 15 before
			|| (
				(wd == 2)
				&& ((dd >= 15) && (dd <= 21))
				&& ((mm == 8) && (yyyy >= 2003))
				)	 
			|| (
				((dd == 15) || ((dd == 16) && (wd == 2)))
				&&
				(mm == 8)
				&& (yyyy < 2003))   
			// Tuesday between Respect for the Aged Day and the Autumnal Equinox
			|| (
				(wd==3) && (dd+1)==d1
				&&
				(
					(
						(dd >= 16)
						&&
						(
							(dd <= 22)
							)
						)
					&&
					(mm == 8)
					&&
					(yyyy >= 2003)
					)
				)                                
			// Autumnal Equinox (Shubun no hi)
			|| (
				((dd == d1) || ((dd == (d1+1)) && (wd == 2)))
				&&
				(mm == 8)
				)
			// Health-Sports Day (Taiiku-no-hi)
			// Second Monday in October
			|| (
				(
					(dd == 10) || ((dd == 11) && (wd == 2))
					)
				&&
				(
					(mm == 9)
					&& (yyyy < 2000)
					)
				)
			|| (
				(wd == 2)
				&& ((dd >= 8) && (dd <= 14))
				&& ((mm == 9) && (yyyy >= 2000))
				)
			// Cultural Day
			// Nov. 3
			|| (
				((dd == 3) || ((dd == 4) && (wd == 2)))
				&&
				(mm == 10)
				)
			// Labor Thanks-giving Day
			// Nov. 23
			|| (	
				(
					(dd == 23) || ((dd == 24) && (wd == 2))
					)
				&&
				(mm == 10)
				)
			// The Emperor's Birthday from 1989
			// Dec. 23
			|| (
				((dd == 23) || ((dd == 24) && (wd == 2)))
				&&
				(mm == 11)
				&&
				(yyyy >= 1989)
				)
			// New Year's Eve
			|| (
				(dd == 31) && (mm == 11)
				)
			// Past events
			|| ((yyyy == marriageOfPrinceAkihito.get(Calendar.YEAR)) && (dy == marriageOfPrinceAkihito.get(Calendar.DAY_OF_YEAR)))
			|| ((yyyy == ritesOfImperialFuneral.get(Calendar.YEAR)) && (dy == ritesOfImperialFuneral.get(Calendar.DAY_OF_YEAR)))
			|| ((yyyy == enthronementCeremony.get(Calendar.YEAR)) && (dy == enthronementCeremony.get(Calendar.DAY_OF_YEAR)))
			|| ((yyyy == marriageOfPrinceNaruhito.get(Calendar.YEAR)) && (dy == marriageOfPrinceNaruhito.get(Calendar.DAY_OF_YEAR)))
			) return true;
		return false;
	}

}
