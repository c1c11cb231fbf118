package ui.awt;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Calendar that can be moved by a number of days, counting days from a base
 * year.
 */
@SuppressWarnings("serial")
public class DayCalendar extends GregorianCalendar
{
    /**
     * Field initializers run after the superclass constructor, so these start at the current date.
     */
    int startYear = get(Calendar.YEAR);
    int startMonth = get(Calendar.MONTH);
    int startDay = get(Calendar.DAY_OF_MONTH);
    int year = startYear;
    int month = startMonth;
    int day = startDay;
    int baseYear = 1970;
    boolean leapYear = false;

    public DayCalendar()
    {
	updateLeapYear();
    }

    private void updateLeapYear() {
	leapYear = this.isLeapYear(year);
    }

    public void addDays(int n)
    {
	// Converts to a day count from baseYear, adds n and converts back.
	setFromDayCount(toDayCount() + n);
    }
    
    public GregorianCalendar toCalendar() {
	return new GregorianCalendar(year,month,day);
    }

    private long toDayCount()
    {
	// Leap days are counted by the Gregorian rule for the years from baseYear up to the year before:
	// year 1978 gives 8 * 365 + 2 = 2922 before months and day are added.
	long result = (((year - 1) / 4 - (year - 1) / 100 + (year - 1) / 400)
		- ((baseYear - 1) / 4 - (baseYear - 1) / 100 + (baseYear - 1) / 400)
		+ (long)(year - baseYear) * 365);
	int currentMonth = 0;

	while (currentMonth < month)
	{
	    result = result + daysInMonth(currentMonth);
	    ++currentMonth;
	}

	result = result + day;
	// Computing the count also writes it back to the fields and the calendar.
	setFromDayCount(result);
	return result;
    }

    private void setFromDayCount(long count)
    {
	// Split the day count into year, month and day.
	long accumulator = count;
	int base = baseYear;
	year = baseYear;
	int days = daysInYear(year);
	// The test uses >, so a count equal to the length stays in that unit and day is 1-based. Count
	// 32 in a plain year gives month 1, day 1.
	while (accumulator > days)
	{
	    accumulator = accumulator - days;
	    year = year + 1;
	    days = daysInYear(year);
	}
	updateLeapYear();
	month = 0;
	days = daysInMonth(month);
	while (accumulator > days) {
	    accumulator = accumulator - days;
	    month = month + 1;
	    days = daysInMonth(month);
	}
	day = (int)accumulator;
	this.set(year,month,day);
	updateLeapYear();
    }

    private int daysInYear(int year)
    {
	int result;
	if (isLeapYear(year))
	{
	    result = 366;
	}
	else
	{
	    result = 365;
	}
	return result;
    }

    private int daysInMonth(int value)
    {
	int result = 0;
	try
	{
	    switch (value)
	    {
		case 0 : // 31 days
		    result = 31;
		    break;
		case 1 : // 28 or 29 days
		{
		    result = 28;
		    // February uses the leapYear flag, which only updateLeapYear refreshes.
		    if (leapYear) result = result + 1;
		}
		    break;
		case 2 : // 31 days
		    result = 31;
		    break;
		case 3 : // 30 days
		    result = 30;
		    break;
		case 4 : // 31 days
		    result = 31;
		    break;
		case 5 : // 30 days
		    result = 30;
		    break;
		case 6 : // 31 days
		    result = 31;
		    break;
		case 7 : // 31 days
		    result = 31;
		    break;
		case 8 : // 30 days
		    result = 30;
		    break;
		case 9 : // 31 days
		    result = 31;
		    break;
		case 10 : // 30 days
		    result = 30;
		    break;
		case 11 : // 31 days
		    result = 31;
		    break;
	    }
	}
	catch (Exception cause)
	{
	    cause.printStackTrace();
	    // Shouldn't happen.
	}

	// Values outside 0 to 11 give 0.
	return result;
    }
}
