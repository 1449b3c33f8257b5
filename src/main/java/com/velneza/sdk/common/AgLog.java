/*
 * Sends messages from the short static methods through one java.util.logging logger, whose level
 * filters each record before any handler sees it. The static block attaches LogcatHandler, which
 * converts a record's level to an Android priority and prints it under the "VelneZa" tag.
 * logToFile adds a FileLogHandler, which opens "aglog.txt" in external storage only when the first
 * record arrives and writes through a buffered writer. stopFileLog closes that handler and
 * detaches it. Both handlers format a record the same way: the raw message, a newline, then the
 * throwable's stack trace if there is one.
 */
package com.velneza.sdk.common;

/**
 * Static wrapper over the java.util.logging logger "com.velneza". Every record goes to logcat,
 * and to a file only after logToFile().
 */
public class AgLog {

	private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.velneza");
        private static final LogcatHandler logcatHandler = new LogcatHandler();
	
	static {
		java.util.logging.LogManager.getLogManager().addLogger(logger);
		logger.addHandler(logcatHandler);
		// Starting at FINE means c() records (FINEST) are discarded until setLogLevel lowers the
		// level, while v() and every higher method pass.
		logger.setLevel(java.util.logging.Level.FINE);
	}
	
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private AgLog() {}
	
	public static void setLogLevel(java.util.logging.Level level) {
		// Filtering happens at the logger, so this one call governs both handlers; a null level
		// makes the logger inherit its parent's level under java.util.logging rules.
		logger.setLevel(level);
	}
        
        /**
         * Creates a handler for writing to a text file on the SD card.
         */
        public static void logToFile() {
            java.util.logging.Handler[] handlers = AgLog.logger.getHandlers();
            // The scan keeps at most one FileLogHandler attached; a second one would write each
            // record twice and open the same file again.
            for (int i = 0; i < handlers.length; ++i) {
                if (handlers[i] instanceof FileLogHandler) {
                    return;
                }
            }
            // The file is not opened here but on the first record the handler receives; the
            // message below is logged after attaching, so at INFO or lower it is the first line
            // written.
            AgLog.logger.addHandler(new FileLogHandler());
            i("Initialized file logger");
        }        
        
        public static void stopFileLog() {
            // Every attached FileLogHandler is closed and removed, not only the first one found.
            for (java.util.logging.Handler handler : AgLog.logger.getHandlers()) {
                if (handler instanceof FileLogHandler) {
                    // The handler is closed first, so its buffered lines reach the file.
                    handler.close();
                    AgLog.logger.removeHandler(handler);
                }
            }
            // Logged after removal, so this line goes to logcat only.
            i("Stopped file logger");
        }
	
	/**
	 * Lowest level of logging message.
	 */
	public static void c(String msg) {
		// The one-argument forms pass a null throwable, so no stack trace is appended.
		c(msg, null);
	}
	
	/**
	 * 2nd lowest level of logging message.
	 */
	public static void v(String msg) {
		v(msg, null);
	}

	/**
	 * 3rd lowest level of logging message.
	 */
	public static void d(String msg) {
		d(msg, null);
	}

	/**
	 * 4th lowest level of logging message.
	 */
	public static void i(String msg) {
		i(msg, null);
	}

	/**
	 * 2nd highest level of logging message.
	 */
	public static void w(String msg) {
		w(msg, null);
	}

	/**
	 * Highest level of logging message.
	 */
	public static void e(String msg) {
		e(msg, null);
	}
	
	/**
	 * The same as d(msg).
	 */
	public static void debug(String msg) {
		d(msg);
	}

	/**
	 * The same as c(msg).
	 */
	public static void trace(String msg) {
		c(msg);
	}

	/**
	 * Lowest level of logging message.
	 */
	public static void c(String msg, java.lang.Throwable t) {
		// FINEST is below the starting FINE level, so these calls produce nothing unless
		// setLogLevel is given FINEST or a lower level.
		logger.log(java.util.logging.Level.FINEST, msg, t);
	}
	
	/**
	 * 2nd lowest level of logging message.
	 */
	public static void v(String msg, java.lang.Throwable t) {
		logger.log(java.util.logging.Level.FINE, msg, t);
	}

	/**
	 * 3rd lowest level of logging message.
	 */
	public static void d(String msg, java.lang.Throwable t) {
		// CONFIG maps to Log.DEBUG in LogcatHandler, so d() and debug() appear as debug lines in
		// logcat.
		logger.log(java.util.logging.Level.CONFIG, msg, t);
	}

	/**
	 * 4th lowest level of logging message.
	 */
	public static void i(String msg, java.lang.Throwable t) {
		logger.log(java.util.logging.Level.INFO, msg, t);
	}

	/**
	 * 2nd highest level of logging message.
	 */
	public static void w(String msg, java.lang.Throwable t) {
		logger.log(java.util.logging.Level.WARNING, msg, t);
	}

	/**
	 * Highest level of logging message.
	 */
	public static void e(String msg, java.lang.Throwable t) {
		logger.log(java.util.logging.Level.SEVERE, msg, t);
	}
        
        /**
         * writer starts null, is created in ensureWriter, and is shared by publish, flush and
         * close, which all guard it with the class lock.
         */
        private static final class FileLogHandler extends java.util.logging.Handler {
            private java.io.BufferedWriter writer;
            
            @Override
            public void close() {
                if (writer != null) {
                    // The null check is repeated inside the lock because another thread may have
                    // changed writer between the outer check and acquiring the lock.
                    synchronized (FileLogHandler.class) {
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (java.lang.Exception e) {
                                // Failures go straight to android.util.Log instead of through
                                // AgLog, so an error in this handler never re-enters publish.
                                android.util.Log.println(android.util.Log.ERROR,
                                        "VelneZa", "Failed to close log: " + e.getMessage());
                            }
                        }
                    }
                }
            }

            @Override
            public void flush() {
                if (writer != null) {
                    synchronized (FileLogHandler.class) {
                        if (writer != null) {
                            try {
                                writer.flush();
                            } catch (java.lang.Exception e) {
                                android.util.Log.println(android.util.Log.ERROR,
                                        "VelneZa", "Failed to flush log: " + e.getMessage());
                            }
                        }
                    }
                }
            }

            @Override
            public void publish(java.util.logging.LogRecord record) {
                // The file is opened before the loggability check; if opening fails, writer stays
                // null, so each later record retries the open and prints the error again.
                if (!ensureWriter() || !isLoggable(record)) {
                    return;
                }

                int priority = android.util.Log.VERBOSE;
                if (LogcatHandler.levelPriorities.containsKey(record.getLevel())) {
                    priority = LogcatHandler.levelPriorities.get(record.getLevel());
                }

                // getMessage() is the raw text without parameter formatting; a null msg becomes
                // "null\n" through string concatenation.
                java.lang.String message = record.getMessage() + "\n";
                java.lang.Throwable thrown = record.getThrown();
                if (thrown != null) {
                    message += android.util.Log.getStackTraceString(thrown);
                }

                try {
                    // Nothing here flushes, so the text stays in the buffer until flush() or
                    // close() runs.
                    writer.write(message);
                } catch (java.lang.Exception e) {
                    android.util.Log.println(android.util.Log.ERROR,
                            "VelneZa", "Failed to write to log: " + e.getMessage());
                }
            }
            
            private boolean ensureWriter() {
                if (writer != null) {
                    return true;
                }
                synchronized (FileLogHandler.class) {
                    if (writer != null) {
                        return true;
                    }
                    // FileWriter(File) replaces any existing content, so each new writer starts
                    // aglog.txt empty.
                    java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                            "aglog.txt");
                    try {
                        writer = new java.io.BufferedWriter(new java.io.FileWriter(file));
                    } catch (java.lang.Exception e) {
                        android.util.Log.println(android.util.Log.ERROR,
                                "VelneZa", "Failed to open log file: " + e.getMessage());
                    }
                }
                // False when the open failed, which makes publish skip the record.
                return (writer != null);
            }            
        }   
        
        private static final class LogcatHandler extends java.util.logging.Handler {
            /**
             * Sized for the seven standard levels put below; ALL, OFF or custom levels are absent,
             * and publish falls back to VERBOSE for them.
             */
            private static final java.util.Map<java.util.logging.Level, java.lang.Integer> levelPriorities =
                    new java.util.HashMap<java.util.logging.Level, java.lang.Integer>(7);
            static {
                levelPriorities.put(java.util.logging.Level.FINEST, android.util.Log.VERBOSE);
                levelPriorities.put(java.util.logging.Level.FINER, android.util.Log.VERBOSE);
                levelPriorities.put(java.util.logging.Level.FINE, android.util.Log.VERBOSE);
                levelPriorities.put(java.util.logging.Level.CONFIG, android.util.Log.DEBUG);
                levelPriorities.put(java.util.logging.Level.INFO, android.util.Log.INFO);
                levelPriorities.put(java.util.logging.Level.WARNING, android.util.Log.WARN);
                levelPriorities.put(java.util.logging.Level.SEVERE, android.util.Log.ERROR);
            }
            
            /**
             * Nothing is buffered or held open, since each record goes straight to logcat.
             */
            @Override
            public void close() {}

            @Override
            public void flush() {}
            
            @Override
            public void publish(java.util.logging.LogRecord record) {
                if (!isLoggable(record)) {
                    return;                
                }

                // Example: a WARNING record from w() finds Log.WARN in the map, while a level
                // missing from the map keeps VERBOSE.
                int priority = android.util.Log.VERBOSE;
                if (levelPriorities.containsKey(record.getLevel())) {
                    priority = levelPriorities.get(record.getLevel());
                }

                java.lang.String message = record.getMessage() + "\n";
                java.lang.Throwable thrown = record.getThrown();
                if (thrown != null) {
                    message += android.util.Log.getStackTraceString(thrown);
                }

                // The message keeps its trailing newline and any stack trace in one println call.
                android.util.Log.println(priority, "VelneZa", message);            
            }
                        
        }     
}
