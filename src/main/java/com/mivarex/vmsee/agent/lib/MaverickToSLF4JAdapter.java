/*
 * Routes logging from the Maverick SSH library into an SLF4J logger named "Maverick". Each
 * Maverick level maps to the SLF4J level of the same name, and any other level falls back to
 * debug. Formatting and destinations are left to the SLF4J backend, so enabling file or console
 * output throws UnsupportedOperationException and the lifecycle methods do nothing.
 */
package com.mivarex.vmsee.agent.lib;

import com.sshtools.common.logger.Log;
import com.sshtools.common.logger.RootLoggerContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MaverickToSLF4JAdapter implements RootLoggerContext {

	private Logger log = LoggerFactory.getLogger("Maverick");

	@Override
	public void shutdown() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void raw(Log.Level level, String msg) {
		switch (level) {
		case DEBUG:
			log.debug(msg);
			break;
		case INFO:
			log.info(msg);
			break;
		case ERROR:
			log.error(msg);
			break;
		case TRACE:
			log.trace(msg);
			break;
		case WARN:
			log.warn(msg);
			break;
		default:
			log.debug(msg);
			break;
		}
	}

	@Override
	public void newline() {
		// Writes one empty message at the finest level currently enabled, so a blank line appears
		// whenever any level is on; with every level off nothing is written.
		if (log.isTraceEnabled())
			log.trace("");
		else if (log.isDebugEnabled())
			log.debug("");
		else if (log.isInfoEnabled())
			log.info("");
		else if (log.isWarnEnabled())
			log.warn("");
		else if (log.isErrorEnabled())
			log.error("");
	}

	@Override
	public void log(Log.Level level, String msg, Throwable e, Object... args) {
		try {
			switch (level) {
			case DEBUG:
				// With no throwable, args feed SLF4J placeholder formatting; with a throwable and
				// no args, it is passed as the second parameter so SLF4J prints its stack trace.
				if (e == null)
					log.debug(msg, args);
				else if (args == null || args.length == 0) {
					log.debug(msg, e);
				} else {
					// With both args and a throwable, the formatted message and the stack trace go
					// out as two separate records, the second carrying "Error." and the throwable.
					log.debug(msg, args);
					log.debug("Error.", e);
				}
				break;
			case INFO:
				if (e == null)
					log.info(msg, args);
				else if (args == null || args.length == 0)
					log.info(msg, e);
				else {
					log.info(msg, args);
					log.info("Error.", e);
				}
				break;
			case ERROR:
				if (e == null)
					log.error(msg, args);
				else if (args == null || args.length == 0)
					log.error(msg, e);
				else {
					log.error(msg, args);
					log.error("Error.", e);
				}
				break;
			case TRACE:
				if (e == null)
					log.trace(msg, args);
				else if (args == null || args.length == 0)
					log.trace(msg, e);
				else {
					log.trace(msg, args);
					log.trace("Error.", e);
				}
				break;
			case WARN:
				if (e == null)
					log.warn(msg, args);
				else if (args == null || args.length == 0)
					log.warn(msg, e);
				else {
					log.warn(msg, args);
					log.warn("Error.", e);
				}
				break;
			default:
				if (e == null)
					log.debug(msg, args);
				else if (args == null || args.length == 0)
					log.debug(msg, e);
				else {
					log.debug(msg, args);
					log.debug("Error.", e);
				}
				break;
			}
		} catch (Exception ex) {
			// Any failure while formatting or writing is printed to standard error rather than
			// thrown back into the library's caller.
			ex.printStackTrace();
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void enableFile(Log.Level level, String logFile) {
		// Delegates to the File overload, so this also throws.
		enableFile(level, new File(logFile));
	}

	@Override
	public synchronized void enableFile(Log.Level level, File logFile) {
		throw new UnsupportedOperationException();

	}

	@Override
	public synchronized void enableFile(final Log.Level level, File logFile, int fileCount, long filesize) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLogging(Log.Level level) {
		switch (level) {
		case DEBUG:
			return log.isDebugEnabled();
		case INFO:
			return log.isInfoEnabled();
		case ERROR:
			return log.isErrorEnabled();
		case TRACE:
			return log.isTraceEnabled();
		case WARN:
			return log.isWarnEnabled();
		default:
			// Same debug fallback as raw and log, so level checks agree with where messages go.
			return log.isDebugEnabled();
		}
	}

	@Override
	public void enableConsole(Log.Level level) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// No properties are supplied here; callers always get their own default back.
		return defaultValue;
	}
}
