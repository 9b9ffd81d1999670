/*
 * Installs one shared handler for exceptions that no thread catches. On such an exception it
 * prints the stack trace into a string and starts a separate thread that posts it to the server
 * and then kills the process. init must run first, because handleException reads the HTTP client
 * from the stored application.
 */
package utils.send_exception;

import com.driver.activity.ApplicationEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class GlobalUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private static GlobalUncaughtExceptionHandler INSTANCE = new GlobalUncaughtExceptionHandler();
	private ApplicationEx context;

	private GlobalUncaughtExceptionHandler() {
	}

	public static GlobalUncaughtExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void init(ApplicationEx context) {
		this.context = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		handleException(throwable);
	}

	private void handleException(Throwable throwable) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PrintStream ps = new PrintStream(baos);
			throwable.printStackTrace(ps);
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String exceptionMsg = baos.toString();
		// killApp is true, so the send thread kills the process once its request finishes or
		// fails, while the crashing thread just returns.
		Thread thr = new Thread(null, new SendExceptionThread(
				context.getHttpClient(), exceptionMsg, true),
				"SendExceptionThread");
		thr.start();
	}
}
