package syvodex.lib.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import syvodex.lib.calendar.cities.DefaultBusinessCalendar;
import syvodex.lib.calendar.cities.LondonBusinessCalendar;
import syvodex.lib.calendar.cities.NewYorkBusinessCalendar;
import syvodex.lib.calendar.cities.TokyoBusinessCalendar;

/**
 * Helpers shared by the business calendars: date conversion, the Easter and
 * equinox dates the city calendars derive their movable holidays from, and
 * the lookup of a calendar by its name.
 */
public final class BusinessCalendarUtilities {
	// Prevent accidental creation of instances
	private BusinessCalendarUtilities(){
	}

	/**
	 * Converts a date into a calendar holding the same instant.
	 * @param date date as java.util.Date
	 * @return calendar as java.util.Calendar
	 */
	public static Calendar dateToCalendar(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Day of the year of Easter Monday (Gregorian computus).
	 * @param year the year
	 * @return the day of the year (Calendar.DAY_OF_YEAR) of Easter Monday
	 */
	public static int catholicEasterMonday(int year){
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int h = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30;
		int l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = (h + l - 7 * m + 114) % 31 + 1;
		// Easter Sunday plus one day
		return new GregorianCalendar(year, month - 1, day + 1).get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Day of March of the vernal equinox day (years 1900-2099).
	 * @param year the year
	 * @return the day of the month
	 */
	public static int vernalEquinox(int year){
		return equinox(year, year < 1980 ? 20.8357 : 20.8431);
	}

	/**
	 * Day of September of the autumnal equinox day (years 1900-2099).
	 * @param year the year
	 * @return the day of the month
	 */
	public static int autumnalEquinox(int year){
		return equinox(year, year < 1980 ? 23.2588 : 23.2488);
	}

	private static int equinox(int year, double base){
		int y = year - 1980;
		return (int) (base + 0.242194 * y - Math.floor(y / 4.0));
	}

	/**
	 * Returns the business calendar with the given name
	 * (DEFAULT, London, New York, Tokyo); null gives the default calendar.
	 * @param name the calendar name, as returned by BusinessCalendar.getName()
	 * @return the calendar, or null if no calendar has that name
	 */
	public static BusinessCalendar getInstance(String name){
		if (name == null){
			return DefaultBusinessCalendar.getInstance();
		}
		BusinessCalendar[] calendars = {DefaultBusinessCalendar.getInstance(),
			LondonBusinessCalendar.getInstance(), NewYorkBusinessCalendar.getInstance(),
			TokyoBusinessCalendar.getInstance()};
		for (BusinessCalendar calendar : calendars){
			if (calendar.getName().equals(name)){
				return calendar;
			}
		}
		return null;
	}
}
