/*
 * Builds the crash text sent to analytics from the mode, firmware build, device model, thread name
 * and full stack trace, on CRLF-separated lines.
 */
package dorvolor.pack;

import com.google.android.gms.analytics.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AnalyticsExceptionParser implements ExceptionParser {	

	@Override
	public String getDescription(String p_thread, Throwable p_throwable) {
		return "Mode: Play\r\n" + "Device Build: " + Utils.getFirmwareVersion() + "\r\n"
                + "Device Model: " + Utils.getDeviceName() + "\r\n" + "Thread: " + p_thread + ", "
                + "Exception: " + ExceptionUtils.getStackTrace(p_throwable);
	}

}
