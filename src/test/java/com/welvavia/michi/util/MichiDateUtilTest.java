/*
 * Checks MichiDateUtil's text conversions through round trips, and its ResultSet readers against
 * an in-memory H2 database, SQL NULL included.
 */
package com.welvavia.michi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class MichiDateUtilTest {

	@Test
	public void parsesAndFormatsZonedText() {
		// Both the offset and the bracketed zone id survive the round trip unchanged.
		String text = "2026-12-15T10:30:15+01:00[Europe/Madrid]";
		assertEquals(text, MichiDateUtil.zonedDateTimeToString(MichiDateUtil.parseZonedDateTime(text)));
		// Text with a space instead of T and no offset is rejected with DateTimeParseException
		// rather than giving null.
		assertThrows(DateTimeParseException.class, () -> MichiDateUtil.parseZonedDateTime("2026-12-15 10:30"));

		// GregorianCalendar builds the date in the JVM's default zone, so the expected 08:05:30
		// holds only if dateToString formats in that same zone.
		Date date = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 8, 5, 30).getTime();
		assertEquals("2026-12-15 08:05:30", MichiDateUtil.dateToString(date, "yyyy-MM-dd HH:mm:ss"));
		// dateTimeToString's output parses back to the same instant, so it must carry an offset.
		assertEquals(date.toInstant(),
				MichiDateUtil.parseZonedDateTime(MichiDateUtil.dateTimeToString(date)).toInstant());
	}

	@Test
	public void readsDatesFromResultSet() throws Exception {
		// jdbc:h2:mem opens a private in-memory database. The query selects only literals, so it
		// needs no table.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:dates");
				ResultSet rs = connection.createStatement().executeQuery(
						"SELECT DATE '2026-12-15' AS D, TIMESTAMP '2026-12-15 08:05:30' AS T,"
						+ " CAST(NULL AS DATE) AS ND, CAST(NULL AS TIMESTAMP) AS NT")) {
			assertTrue(rs.next());
			// A DATE column comes back as local midnight of that day.
			assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 15).getTime(),
					MichiDateUtil.getUtilDateFromRS(rs, "D"));
			assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 15, 8, 5, 30).getTime(),
					MichiDateUtil.getUtilTimestampFromRS(rs, "T"));
			// SQL NULL in either kind of column gives null, not an exception.
			assertNull(MichiDateUtil.getUtilDateFromRS(rs, "ND"));
			assertNull(MichiDateUtil.getUtilTimestampFromRS(rs, "NT"));
		}
	}
}
