/*
 * Static helpers for date and time work on Calendar in the default time zone: pattern parsing,
 * truncating or merging time-of-day fields, building dates from fields, rounding doubles and
 * converting times to seconds. Methods share no state, and the private constructor blocks
 * instantiation.
 */
package br.com.melrodex.papaleguas.billing.billingcore.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Métodos Utilitários para auxílio em operações com data e hora 
 *
 */
public final class DateUtil {

	private DateUtil() {}
	
	/**
	 * 
	 * @param text String representando uma data no formato informado no parâmetro pattern
	 * @param autoRound Se true, a interpretação é leniente (valores fora do intervalo são ajustados)
	 * @param pattern Exemplo: "ddMMyy" , "yyyyMMdd" , "ddMMyyyy"
	 * @return Data interpretada
	 * @throws ParseException 
	 */
	public static Date formatDate(final String text, final boolean autoRound, final String pattern) throws ParseException {
		// A new SimpleDateFormat per call keeps the non-thread-safe formatter unshared; parse
		// throws ParseException when text does not match.
		final DateFormat formatter = new SimpleDateFormat(pattern);
		formatter.setLenient(autoRound);
		
		final Date res = formatter.parse(text);
		if(res != null && text.length() == 8) {
			final GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(res);
			// Ano 1949 em texto de 8 caracteres é tratado como 2049
			if(gc.get(Calendar.YEAR) == 1949) {
				gc.add(Calendar.YEAR, 100);
				
				return gc.getTime();
			}
		}
		
		return res;
	}

	/**
	 * 
	 * @return Date sem hora
	 */
	public static Date dropTime(final Date date) {
		final GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		// Zeroes every field from millisecond up to hour, leaving midnight of the same day.
		gc.set(Calendar.MILLISECOND, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		return gc.getTime();
	}
	
	public static double doubleToDecimal(final double value, final int decimal) {
		// Rounds half up at the given scale, so doubleToDecimal(2.345, 2) gives 2.35; valueOf
		// starts from the double's shortest decimal text rather than its binary expansion.
		return BigDecimal.valueOf(value).setScale(decimal, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Only time-of-day fields count, so 01:02:03 gives 3723 whatever the date.
	 */
	public static int hourInSeconds(final Date hour) throws Exception{
		int seconds = 0;
		
		final GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(hour);
		
		seconds += gc.get(Calendar.SECOND);
		seconds += gc.get(Calendar.MINUTE) * 60;
		seconds += gc.get(Calendar.HOUR_OF_DAY) * 60 * 60;
		
		return seconds;
	}
	
	public static Date buildDate(final int year, final int month, final int day, final int hour, final int minute, final int second) {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Month is zero-based as Calendar expects, so 0 means January; the default lenient
		// calendar rolls out-of-range values into the next field.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}

	public static Date buildDate(final int year, final int month, final int day) {
		return buildDate(year, month, day, 0, 0, 0);
	}
	
	public static Date mergeDateAndHour(final Date date, final Date hour) {
		if(date == null || hour == null)
			return date;
		
		final GregorianCalendar gcDate = new GregorianCalendar();
		final GregorianCalendar gcHour = new GregorianCalendar();
		
		gcDate.setTime(date);
		gcHour.setTime(hour);
		
		// Only hour and minute are taken from hour, and seconds are zeroed: a date at 10:45:30
		// merged with 14:20:59 yields 14:20:00 on that date.
		gcDate.set(Calendar.MINUTE, gcHour.get(Calendar.MINUTE));
		gcDate.set(Calendar.HOUR_OF_DAY, gcHour.get(Calendar.HOUR_OF_DAY));
		gcDate.set(Calendar.MILLISECOND, 0);
		gcDate.set(Calendar.SECOND, 0);
 		
		return gcDate.getTime();
	}
	
	public static int daysAndHoursInSeconds(final Date hour) throws Exception{
		int seconds = 0;
		
		final GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(hour);
		
		seconds += gc.get(Calendar.SECOND);
		seconds += gc.get(Calendar.MINUTE) * 60;
		seconds += gc.get(Calendar.HOUR_OF_DAY) * 60 * 60;

		// Each day past day 1 of the month adds 86400 seconds, so day 3 at 00:00:10 gives 172810;
		// month and year are ignored.
		if (gc.get(Calendar.DAY_OF_MONTH) > 1) {
			seconds += (gc.get(Calendar.DAY_OF_MONTH) - 1) * 24 * 60 * 60;
		}

		return seconds;
	}
}
