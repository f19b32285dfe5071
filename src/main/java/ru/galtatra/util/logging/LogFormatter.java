/*
 * Turns each record into one line. With file format on, the line starts with a dd.mm.yy
 * HH:MM:SS.mmm timestamp, the optional current thread and a one-letter level. The message and any
 * throwable follow, the throwable as its message or, in full format, as a stack trace on the
 * following lines. Log sets the three flags on its one shared instance.
 */
package ru.galtatra.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
	private boolean fullFormat = false;
	private boolean fileFormat = true;
	private boolean addThreadInfo = true;

	public void setFullFormat(boolean value) {
		fullFormat = value;
	}
	public void setFileFormat(boolean value) {
		fileFormat = value;
	}
	public void setThreadInfoFormat(boolean value) {
		addThreadInfo = value;
	}


	@Override
	public String format(LogRecord record) {
		// Each %t conversion takes its own argument, so the calendar is passed seven times; when
		// fileFormat is off nothing is written and the Formatter prints as an empty string.
		final java.util.Formatter format = new java.util.Formatter();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(record.getMillis());

		if (fileFormat) {
			final StringBuilder formatStr = new StringBuilder("%td.%tm.%ty %tH:%tM:%tS.%tL ");
			Character ch = ' ';
			// Letters by level value: ALL v, SEVERE e, WARNING w, INFO i, FINE d, CONFIG c, OFF i;
			// FINER, FINEST and other values keep a space.
			switch (record.getLevel().intValue()) {
				case Integer.MIN_VALUE:
					ch = 'v';
					break;
				case 1000:
					ch = 'e';
					break;
				case 900:
					ch = 'w';
					break;
				case 800:
					ch = 'i';
					break;
				case 500:
					ch = 'd';
					break;
				case Integer.MAX_VALUE:
					ch = 'i';
					break;
				case 700:
					ch = 'c';
					break;
			}
			// The thread is the one calling format, which for these handlers is the thread that
			// logged.
			if (addThreadInfo)
				formatStr.append(Thread.currentThread());

			formatStr.append(" ")
					.append(ch)
					.append(" ");

			format.format(formatStr.toString(), calendar, calendar, calendar,
					calendar, calendar, calendar, calendar);
		}
		StringWriter writer = null;

		Throwable throwable = record.getThrown();
		if (throwable != null) {
			writer = new StringWriter();
			// Full format starts the trace on a new line; otherwise only the throwable's message
			// follows the text, and a null message adds nothing.
			if (fullFormat) {
				try (PrintWriter printWriter = new PrintWriter(writer)) {
					printWriter.println();
					throwable.printStackTrace(printWriter);
				}
			} else if (throwable.getMessage() != null)
				writer.write(throwable.getMessage());
		}

		// Uses the raw message, so {0}-style parameters are not filled in.
		final String outString = format
				+ record.getMessage() + (writer != null ? writer : "")
				+ System.lineSeparator();
		format.close();
		return outString;
	}
}
