// Stand-in for WebObjects 5's com.webobjects.foundation.NSLog: debug/err/out loggers with debug levels and debug groups.
package com.webobjects.foundation;

public final class NSLog {

	public static final int DebugLevelOff = 0;
	public static final int DebugLevelCritical = 1;
	public static final int DebugLevelInformational = 2;
	public static final int DebugLevelDetailed = 3;

	/** Debug output, to System.err; its allowed level comes from the System property NSDebugLevel (default 0). */
	public static Logger debug = new PrintStreamLogger(true, _initialDebugLevel());
	/** Error output, to System.err. */
	public static Logger err = new PrintStreamLogger(true, DebugLevelOff);
	/** Ordinary output, to System.out. */
	public static Logger out = new PrintStreamLogger(false, DebugLevelOff);

	private static volatile long _allowedGroups = 0L;

	private NSLog() {
	}

	public static abstract class Logger {
		protected volatile int _allowedDebugLevel;

		public Logger() {
		}

		public abstract void appendln(Object object);

		public int allowedDebugLevel() {
			return _allowedDebugLevel;
		}

		public void setAllowedDebugLevel(int level) {
			if (level < DebugLevelOff || level > DebugLevelDetailed) {
				throw new IllegalArgumentException("setAllowedDebugLevel: no debug level " + level);
			}
			_allowedDebugLevel = level;
		}
	}

	private static class PrintStreamLogger extends Logger {
		private boolean _toErr;

		PrintStreamLogger(boolean toErr, int level) {
			_toErr = toErr;
			_allowedDebugLevel = level;
		}

		public void appendln(Object object) {
			(_toErr ? System.err : System.out).println(object);
		}
	}

	/** Adds the groups (bit masks) to those allowed to log. */
	public static synchronized void allowDebugLoggingForGroups(long groups) {
		_allowedGroups |= groups;
	}

	/** True if the level is within debug's allowed level and one of the groups is allowed. */
	public static boolean debugLoggingAllowedForLevelAndGroups(int level, long groups) {
		return level <= debug.allowedDebugLevel() && (_allowedGroups & groups) != 0L;
	}

	private static int _initialDebugLevel() {
		String level = System.getProperty("NSDebugLevel");
		if (level != null) {
			try {
				return Math.max(DebugLevelOff, Math.min(DebugLevelDetailed, Integer.parseInt(level.trim())));
			} catch (NumberFormatException e) {
				// keep the default
			}
		}
		return DebugLevelOff;
	}
}
