/*
 * Adapts the library's Log interface to a log4j Logger named after the given class. Each level is
 * translated to the matching log4j level before the logger checks or writes.
 */
package com.j256.ormlite.logger;

/**
 * Log4j wrapper.
 */
public class Log4jLog implements Log {

	/**
	 * Obtained once in the constructor; every method delegates to it.
	 */
	private final org.apache.log4j.Logger logger;

	public Log4jLog(String classname) {
		logger = org.apache.log4j.Logger.getLogger(classname);
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.logger.Log#isLevelEnabled(com.j256.ormlite.logger.Log.Level)
	 */
	@Override
	public boolean isLevelEnabled(Level level) {
		return logger.isEnabledFor(levelToLog4jLevel(level));
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.logger.Log#log(com.j256.ormlite.logger.Log.Level, java.lang.String)
	 */
	@Override
	public void log(Level level, String msg) {
		logger.log(levelToLog4jLevel(level), msg);
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.logger.Log#log(com.j256.ormlite.logger.Log.Level, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(Level level, String msg, Throwable t) {
		logger.log(levelToLog4jLevel(level), msg, t);
	}

	/**
	 * WARNING maps to log4j's WARN, and any level not listed falls back to INFO.
	 */
	private org.apache.log4j.Level levelToLog4jLevel(Level level) {
		org.apache.log4j.Level log4jLevel;
		switch (level) {
			case TRACE:
				log4jLevel = org.apache.log4j.Level.TRACE;
				break;
			case DEBUG:
				log4jLevel = org.apache.log4j.Level.DEBUG;
				break;
			case INFO:
				log4jLevel = org.apache.log4j.Level.INFO;
				break;
			case WARNING:
				log4jLevel = org.apache.log4j.Level.WARN;
				break;
			case ERROR:
				log4jLevel = org.apache.log4j.Level.ERROR;
				break;
			case FATAL:
				log4jLevel = org.apache.log4j.Level.FATAL;
				break;
			default :
				log4jLevel = org.apache.log4j.Level.INFO;
		}
		return log4jLevel;
	}
}
