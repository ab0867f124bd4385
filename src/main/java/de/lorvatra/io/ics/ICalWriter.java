package de.lorvatra.io.ics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Writes calendar events into an iCalendar file (RFC 5545): one VCALENDAR with a VEVENT per
 * event. All-day events get DATE values (end = next day), others a UTC date-time.
 */
public class ICalWriter
{
	private final File file;

	public ICalWriter(File file)
	{
		this.file = file;
	}

	/** Writes the events, replacing the file. @return the file written */
	public File generateIcsFile(List<EventObject> events) throws FileNotFoundException
	{
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String stamp = utc.format(new Date());
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(this.file), StandardCharsets.UTF_8))) {
			line(out, "BEGIN:VCALENDAR");
			line(out, "VERSION:2.0");
			line(out, "PRODID:-//ICalWriter//NONSGML v1.0//DE");
			line(out, "CALSCALE:GREGORIAN");
			for (EventObject event : events) {
				line(out, "BEGIN:VEVENT");
				line(out, "UID:" + UUID.randomUUID());
				line(out, "DTSTAMP:" + stamp);
				Date begin = event.getBeginDate() == null ? new Date() : event.getBeginDate();
				if (event.isAnAllDayEvent()) {
					Calendar next = Calendar.getInstance();
					next.setTime(begin);
					next.add(Calendar.DAY_OF_MONTH, 1);
					line(out, "DTSTART;VALUE=DATE:" + day.format(begin));
					line(out, "DTEND;VALUE=DATE:" + day.format(next.getTime()));
				} else {
					line(out, "DTSTART:" + utc.format(begin));
				}
				line(out, "SUMMARY:" + escape(event.getTitle()));
				line(out, "DESCRIPTION:" + escape(event.getDescription()));
				line(out, "END:VEVENT");
			}
			line(out, "END:VCALENDAR");
			if (out.checkError()) {
				throw new FileNotFoundException("Could not write " + this.file);
			}
		}
		return this.file;
	}

	/**
	 * Escapes ';' and ',' and turns real line breaks into "\n". Backslashes are kept, because
	 * callers give line breaks already as "\n".
	 */
	private static String escape(String text)
	{
		if (text == null) {
			return "";
		}
		return text.replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
	}

	/** Writes a content line with CRLF, folded so no line exceeds 75 octets. */
	private static void line(PrintWriter out, String content)
	{
		StringBuilder sb = new StringBuilder();
		int octets = 0;
		for (int i = 0; i < content.length(); ) {
			int cp = content.codePointAt(i);
			int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
			if (octets + len > 75) {
				sb.append("\r\n ");
				octets = 1;
			}
			sb.appendCodePoint(cp);
			octets += len;
			i += Character.charCount(cp);
		}
		out.print(sb.append("\r\n"));
	}
}
