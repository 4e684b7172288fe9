/*
 * Static helpers that convert between ISO-8601 strings, ZonedDateTime, java.util.Date and JDBC
 * result-set columns.
 */
package com.welvavia.michi.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class MichiDateUtil {

	public static ZonedDateTime parseZonedDateTime(CharSequence text) {
		return ZonedDateTime.parse(text);
	}

	public static String zonedDateTimeToString(ZonedDateTime zdt) {
		return zdt.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
	}

	public static String dateTimeToString(Date date){
		// Uses the JVM default zone, so the output offset and region id depend on the host's
		// setting.
		ZonedDateTime zdt = ZonedDateTime.of( LocalDateTime.from(date.toInstant().atZone(ZoneId.systemDefault())), ZoneId.systemDefault());
		return DateTimeFormatter.ISO_ZONED_DATE_TIME.format(zdt);
	}
	
	public static String dateToString(Date date, String dateFormat) {
		// A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
		// An invalid pattern throws here, outside the try; a formatting failure is printed and
		// null is returned.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		String result = null;

		try {
			result = formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static Date getUtilDateFromRS(ResultSet rs,
			String field) throws SQLException {
		java.sql.Date dbDate = rs.getDate(field);

		// SQL NULL yields null; otherwise the epoch milliseconds are copied into a plain
		// java.util.Date.
		if (dbDate == null || rs.wasNull())
			return null;
		else
			return new Date(dbDate.getTime());
	}

	public static Date getUtilTimestampFromRS(ResultSet rs,
			String field) throws SQLException {
		
		// Unlike getDate, this keeps the time of day; getTime drops any precision below a
		// millisecond.
		Timestamp dbDate = rs.getTimestamp(field);
			
		if (dbDate == null || rs.wasNull())
			return null;
		
		return new Date(dbDate.getTime());
	}

}
