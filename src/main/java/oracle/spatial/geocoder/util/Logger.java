package oracle.spatial.geocoder.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Named loggers that share class-wide defaults for level, flags and output streams. A message is
 * printed only when its level is at least the logger's level. For example, with level INFO (4),
 * warn (5) is printed and debug (3) is dropped. Every instance made by getLogger is kept in
 * globalLoggers under its name, so the global setters can reach it.
 */
public class Logger 
{
	
  /**
   * Denotes the log level as FATAL. The highest log level.  
   */  
  public static final int LEVEL_FATAL =  9;

  /**
   * Denotes the log level as ERROR.
   */	
  public static final int LEVEL_ERROR =  7;

  /**
   * Denotes the log level as WARNING.  
   */	
  public static final int LEVEL_WARN  =  5;

  /**
   * Denotes the log level as INFO.  
   */	
  public static final int LEVEL_INFO  =  4;

  /**
   * Denotes the log level as DEBUG.  
   */	
  public static final int LEVEL_DEBUG =  3;

  /**
   * Denotes the log level as FINEST. The lowest log level.  
   */	
  public static final int LEVEL_FINEST=  0;

  /**
   * Denotes that Thread Name should be displayed in the log.  
   */
  public static final int LOG_THREAD_NAME = 0x1;

  /**
   * Denotes that time should be displayed in the log.  
   */
  public static final int LOG_TIME        = 0x2;

  /**
   * Maps a logger name to the last logger created under that name. Hashtable rejects null keys, so
   * getLogger(null) throws NullPointerException.
   */
  static Hashtable globalLoggers = new Hashtable(37); /* loggers */
  static int globalLevel = LEVEL_INFO; /* current log level */
  static int globalFlags = 0; /* various flags for each logger */
  /**
   * These arrays are never changed in place. Adding or replacing a stream builds a new array, so
   * copies taken earlier are unaffected.
   */
  static PrintStream[] globalHandlers= {System.out}; /* output destinations */

  /* Corresponding members local to instance */
  int mLevel = globalLevel; /* current log level */
  /**
   * mLevel and mFlags take the global values when the instance is constructed. Later global
   * changes reach it only through the global setters, and only while it stays registered.
   */
  int mFlags = globalFlags; /* various flags for each logger */
  PrintStream[] mHandlers= {System.out}; /* output destinations */
  String mName = "global";  /* name of the logger */

  /**
   * Constructor declared as protected; instances are obtained through getLogger.
   */
  protected Logger() 
  {
  }
	
  /**
   * Gets a named instance of the Logger. The naming is just for identifying this logger object
   * and also identifying local log messages being printed out.
   * @param name Name of the logger
   */
  public static Logger getLogger(String name) {
    // A new instance is made on every call, even for a name already in use. The put below replaces
    // the earlier entry, and that earlier instance no longer receives global level, flag or stream
    // changes.
    Logger logger = new Logger();
    logger.mName = name;
    // The logger gets its own copy of the current global streams, so it can add or replace streams
    // without touching the globals.
    logger.mHandlers = new PrintStream[globalHandlers.length];
    for( int i = 0 ; i < globalHandlers.length ; i ++ )
      logger.mHandlers[i] = globalHandlers[i];
    globalLoggers.put(name, logger);
    return logger;
  }

  /**
   * Gets a named instance of the Logger. The naming is just for identifying this logger object
   * and also identifying local log messages being printed out.
   * @param name Name of the logger
   * @param level Local log level
   */
  public static Logger getLogger(String name, int level) {
    Logger logger = new Logger();
    logger.mName  = name;
    // This level holds only until the next setGlobalLevel or readGlobalConfig call, which
    // overwrites every registered logger's level.
    logger.mLevel = level;
    logger.mHandlers = new PrintStream[globalHandlers.length];
    for( int i = 0 ; i < globalHandlers.length ; i ++ )
      logger.mHandlers[i] = globalHandlers[i];
    globalLoggers.put(name, logger);
    return logger;
  }

  /**
   * Modifies the global log level. This also affects all the created logger objects,
   * which use this global log level as their default.
   * @param level Global log level
   */
  public static void setGlobalLevel(int level) {
    globalLevel = level;

    /* Set the level of all the loggers to the "new" level as specified */
    Logger[] loggers = getAllLoggers();
    // Every registered logger is overwritten, including those given their own level through
    // setLevel or getLogger(name, level).
    for( int i = 0; i < loggers.length; i++ ) {
      loggers[i].mLevel = level;
    }
  }

  /**
   * Modifies the global log level <i>as</i> specified by the argument. 
   * This also affects selected logger objects. Selection of a logger object depends on the 
   * string <i>id</i> passed as a argument. The string <i>id</i> is used as a 
   * pre-fix for classifying a logger object.
   * @param level Global log level
   * @param id String ID for indicating which loggers to be considered 
   */
  public static void setGlobalLevel(int level, String id) {
    /* Set the level of all the loggers, identified by id, to the level as specified */
    Logger[] loggers = getAllLoggers(id);
    // globalLevel is left unchanged here. Loggers created later still start from the previous
    // global level.
    for( int i = 0; i < loggers.length; i++ ) {
      loggers[i].mLevel = level;
    }
  }

  /**
   * Gets the global log level.
   * @return int global log level
   */
  public static int getGlobalLevel() {
    return globalLevel;
  }

  /**
   * Modifies the global log flags. This also affects all the created logger objects,
   * which use this global log flags as their default.
   * @param flags Global log flags
   */
  public static void setGlobalFlags(int flags) {
    globalFlags = flags;

    /* Set the flags of all the loggers to the "new" flags as specified */
    Logger[] loggers = getAllLoggers();
    for( int i = 0; i < loggers.length; i++ ) {
      loggers[i].mFlags = flags;
    }
  }

  /**
   * Modifies the global log flags <i>as</i> specified by the argument. 
   * This also affects selected logger objects. Selection of a logger object depends on the 
   * string <i>id</i> passed as a argument. The string <i>id</i> is used as a 
   * pre-fix for classifying a logger object.
   * @param flags Global log flags
   * @param id String ID for indicating which loggers to be considered 
   */
  public static void setGlobalFlags(int flags, String id) {
    /* Set the flags of all the loggers, identified by id, to the flags as specified */
    Logger[] loggers = getAllLoggers(id);
    // globalFlags is left unchanged, so only loggers registered now with a matching name prefix
    // get these flags.
    for( int i = 0; i < loggers.length; i++ ) {
      loggers[i].mFlags = flags;
    }
  }

  /**
   * Gets the global log flags.
   * @return int global log flags
   */
  public static int getGlobalFlags() {
    return globalFlags;
  }

  /**
   * Reads the log level and log flags from the given properties and applies them
   * to all loggers.
   * @param props Configuration properties
   */
  public static void readGlobalConfig(Properties props) {
    int flags = 0, level;
    String logLevel, logThread, logTime;

    logLevel = props.getProperty("log_level");
    // A missing or unrecognised log_level gives INFO. Names are matched ignoring case.
    level = LEVEL_INFO;
    if( logLevel != null ) {
      if( logLevel.equalsIgnoreCase("FATAL") )
        level = LEVEL_FATAL;
      else if( logLevel.equalsIgnoreCase("ERROR") )
        level = LEVEL_ERROR;
      else if( logLevel.equalsIgnoreCase("WARN") )
        level = LEVEL_WARN;
      else if( logLevel.equalsIgnoreCase("INFO") )
        level = LEVEL_INFO;
      else if( logLevel.equalsIgnoreCase("DEBUG") )
        level = LEVEL_DEBUG;
      else if( logLevel.equalsIgnoreCase("FINEST") )
        level = LEVEL_FINEST;
      else
        level = LEVEL_INFO;
    }

    // log_thread takes precedence. log_thread_name is read only when log_thread is absent.
    logThread = props.getProperty("log_thread");
    if( logThread == null )
      logThread = props.getProperty("log_thread_name");
    logTime = props.getProperty("log_time");

    // Only the text "true", in any case, sets the flag. Any other value, or no value, leaves it
    // clear.
    if( logThread != null && logThread.equalsIgnoreCase("true") )
      flags = flags | LOG_THREAD_NAME;

    if( logTime != null && logTime.equalsIgnoreCase("true") )
      flags = flags | LOG_TIME;

    /* Set the level and flags of all the loggers to the "new" level/flags as specified */
    setGlobalLevel(level);
    // Both setters replace the level and flags of all registered loggers, discarding any
    // per-logger settings.
    setGlobalFlags(flags);
  }

  /**
   * Modifies the global output destination stream. This also affects all 
   * the logger objects, which use this global destination stream.
   * @param out PrintStream Global stream
   */
  public static void setGlobalOutputStream(PrintStream out) {
    // A null stream leaves globalHandlers as {null}. Loggers created later copy that entry, and
    // print skips it.
    globalHandlers = new PrintStream[1];
    globalHandlers[0] = out;
    // Each logger's own streams are replaced, including any it added itself, so every registered
    // logger ends up with this one stream.
    Logger loggers[] = getAllLoggers();
    for( int i = 0; i < loggers.length; i++ )
      loggers[i].setOutputStream(out);
  }

  /**
   * Modifies the global output destination stream <i>as</i> specified by the argument. 
   * This also affects selected logger objects. Selection of a logger object depends on the 
   * string <i>id</i> passed as a argument. The string <i>id</i> is used as a pre-fix for 
   * classifying a logger object.
   * @param out PrintStream Global stream
   * @param id String ID for indicating which loggers to be considered 
   */
  public static void setGlobalOutputStream(PrintStream out, String id) {
    /* Set the output stream of all the loggers, identified by the id passed, 
       to the same */
    Logger loggers[] = getAllLoggers(id);
    for( int i = 0; i < loggers.length; i++ )
      loggers[i].setOutputStream(out);
  }

  /** 
   * Adds a global output destination stream in addition to the existing ones.  
   * This also affects all the logger objects, which use this global destination stream. 
   * @param out PrintStream Global stream
   * @return int Number of global output streams after the addition
   */ 
  public static int addGlobalOutputStream(PrintStream out) {
    // The existing array is copied into a larger new one rather than grown in place. For example,
    // two global streams become three, and the count returned is 3.
    PrintStream[] handles = globalHandlers;
    globalHandlers = new PrintStream[handles.length + 1];
    System.arraycopy(handles, 0, globalHandlers, 0, handles.length);
    globalHandlers[handles.length] = out;
    Logger[] loggers = getAllLoggers();
    // Each registered logger appends the stream to its own list. A logger that already has it will
    // print each message to it twice.
    for( int i = 0; i < loggers.length; i++ )
      loggers[i].addOutputStream(out);
    return globalHandlers.length;
  }

  /** 
   * Adds a global output destination stream (<i>as</i> specified by the argument) in 
   * addition to the existing ones.  
   * This also affects selected logger objects. Selection of a logger object depends on the 
   * string <i>id</i> passed as a argument. The string <i>id</i> is used as a pre-fix for 
   * classifying a logger object.
   * @param out PrintStream Global stream
   * @param id String ID for indicating which loggers to be considered 
   * @return int Number of global output streams
   */ 
  public static int addGlobalOutputStream(PrintStream out, String id) {
    /* Add the output stream for all the loggers, identified by the id passed, 
       to the same */
    Logger[] loggers = getAllLoggers(id);
    for( int i = 0; i < loggers.length; i++ )
      loggers[i].addOutputStream(out);
    // globalHandlers is not changed here, so the returned count is the number of global streams,
    // not the number held by the selected loggers.
    return globalHandlers.length;
  }

  /**
   * Outputs a message at the FATAL log level
   * @param message String message
   */
  public void fatal(String message) {
    // The levels rise with severity, so the check skips output when the logger's threshold is
    // above this message's level.
    if( this.mLevel > LEVEL_FATAL )
      return;
    print("FATAL", message);
  }

  /**
   * Outputs a exception at the FATAL log level
   * @param e Exception
   */
  public void fatal(Exception e) {
    if( this.mLevel > LEVEL_FATAL )
      return;
    // The whole stack trace, cause chain included, is printed as one message.
    print("FATAL", dumpException(e));
  }

  /**
   * Outputs a message along with the local class and method name at the FATAL log level
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  public void fatal(String message, String className, String methodName) {
    if( this.mLevel > LEVEL_FATAL )
      return;
    print("FATAL", message, className, methodName);
  }

  /**
   * Outputs a message at the ERROR log level
   * @param message String message
   */
  public void error(String message) {
    if( this.mLevel > LEVEL_ERROR )
      return;
    print("ERROR", message);
  }

  /**
   * Outputs a message along with the local class and method name at the ERROR log level
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  public void error(String message, String className, String methodName) {
    if( this.mLevel > LEVEL_ERROR )
      return;
    print("ERROR", message, className, methodName);
  }

  /**
   * Outputs a exception at the ERROR log level
   * @param e Exception
   */
  public void error(Exception e) {
    if( this.mLevel > LEVEL_ERROR )
      return;
    print("ERROR", dumpException(e));
  }

  /**
   * Outputs a message at the WARN log level
   * @param message String message
   */
  public void warn(String message) {
    if( this.mLevel > LEVEL_WARN )
      return;
    print("WARN", message);
  }

  /**
   * Outputs a message along with the local class and method name at the WARN log level
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  public void warn(String message, String className, String methodName) {
    if( this.mLevel > LEVEL_WARN )
      return;
    print("WARN", message, className, methodName);
  }

  /**
   * Outputs a exception at the WARN log level
   * @param e Exception
   */
  public void warn(Exception e) {
    if( this.mLevel > LEVEL_WARN )
      return;
    print("WARN", dumpException(e));
  }

  /**
   * Outputs a message at the INFO log level
   * @param message String message
   */
  public void info(String message) {
    if( this.mLevel > LEVEL_INFO )
      return;
    print("INFO", message);
  }

  /**
   * Outputs a message along with the local class and method name at the INFO log level
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  public void info(String message, String className, String methodName) {
    if( this.mLevel > LEVEL_INFO )
      return;
    print("INFO", message, className, methodName);
  }

  /**
   * Outputs a exception at the INFO log level
   * @param e Exception
   */
  public void info(Exception e) {
    if( this.mLevel > LEVEL_INFO )
      return;
    print("INFO", dumpException(e));
  }

  /**
   * Outputs a message at the DEBUG log level
   * @param message String message
   */
  public void debug(String message) {
    if( this.mLevel > LEVEL_DEBUG )
      return;
    print("DEBUG", message);
  }

  /**
   * Outputs a message along with the local class and method name at the DEBUG log level
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  public void debug(String message, String className, String methodName) {
    if( this.mLevel > LEVEL_DEBUG )
      return;
    print("DEBUG", message, className, methodName);
  }

  /**
   * Outputs a exception at the DEBUG log level
   * @param e Exception
   */
  public void debug(Exception e) {
    if( this.mLevel > LEVEL_DEBUG )
      return;
    print("DEBUG", dumpException(e));
  }

  /**
   * Outputs a message at the FINEST log level
   * @param message String message
   */
  public void finest(String message) {
    // FINEST is 0, so this prints only when the logger's level is 0 or below.
    if( this.mLevel > LEVEL_FINEST )
      return;
    print("FINEST", message);
  }

  /**
   * Outputs a message along with the local class and method name at the FINEST log level
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  public void finest(String message, String className, String methodName) {
    if( this.mLevel > LEVEL_FINEST )
      return;
    print("FINEST", message, className, methodName);
  }

  /**
   * Outputs a exception at the FINEST log level
   * @param e Exception
   */
  public void finest(Exception e) {
    if( this.mLevel > LEVEL_FINEST )
      return;
    print("FINEST", dumpException(e));
  }

  /** 
   * Sets the log level for a specific Logger instance. The setting subsequently modifies the log level 
   * of the instance from default to that specified.
   * @param level Local log level 
   */ 
  public void setLevel(int level) {
    this.mLevel = level;
  }

  /** 
   * Gets the log level for a specific Logger instance. The log level returned is specific to
   * the logger instance.
   * @return Log level of the instance
   */ 
  public int getLevel() {
    return this.mLevel;
  }

  /** 
   * Sets the log flags for a specific Logger instance. The setting subsequently modifies the log flags
   * of the instance from default to that specified.
   * @param flags Local log flags 
   */ 
  public void setFlags(int flags) {
    this.mFlags = flags;
  }

  /** 
   * Gets the log flags for a specific Logger instance. 
   * @return Log flags of the instance
   */ 
  public int getFlags() {
    return this.mFlags;
  }

  /** 
   * Sets the log output destination stream for a specific Logger instance. 
   * The setting subsequently sets the output stream, of the instance, from the default one to that 
   * specified
   * @param out Output stream for the instance of this log 
   */ 
  public void setOutputStream(PrintStream out) {
    // A null stream removes every destination, so the logger stays silent until a stream is set or
    // added.
    if( out == null ) {
      this.mHandlers = new PrintStream[0];
      return;
    }
    this.mHandlers = new PrintStream[1];
    this.mHandlers[0] = out;
  }

  /** 
   * Adds an output destination stream for a specific Logger instance, in addition to the exisiting 
   * ones. Both global and instance-specific destinations will get the log messages. 
   * @param out Output stream 
   * @return Number of output streams of this instance after the addition
   */ 
  public int addOutputStream(PrintStream out) {
    // The new array holds the old streams in order with out at the end. A null out is stored, and
    // print skips it.
    PrintStream[] handles = this.mHandlers;
    this.mHandlers = new PrintStream[handles.length + 1];
    System.arraycopy(handles, 0, this.mHandlers, 0, handles.length);
    this.mHandlers[handles.length] = out;
    return this.mHandlers.length;
  }
    
  /**
   * Internal method to print the messages on the output streams, as specified by the logger
   * object. This method is called by other public methods of the Logger instances.
   * @param level Log level (FATAL,ERROR,WARN,INFO,DEBUG,FINEST)
   * @param message String message
   */
  private void print(String level, String message) {
    // The prefix depends on the flags. The logger name comes first, then the date when LOG_TIME is
    // set, then the thread name marked with "#" when LOG_THREAD_NAME is set, then the level. For
    // example, with no flags, a logger "geo" gives "[geo, WARN] text".
    String s = null;
    /* Depending on the flags, construct the final message for printing */
    if( this.mFlags == 0 )
      s = "[" + this.mName + ", " + level + "] " + message;
    else
    if( ( this.mFlags & LOG_TIME ) != 0 && ( this.mFlags & LOG_THREAD_NAME ) != 0 )
      s = "[" + this.mName + ", " + new java.util.Date() + ",#"
        + Thread.currentThread().getName() + ", " + level + "] " + message;
    else
    if( ( this.mFlags & LOG_THREAD_NAME ) != 0 )
      s = "[" + this.mName + ", #" + Thread.currentThread().getName() + ","
        + level + "] " + message;
    else
    if( ( this.mFlags & LOG_TIME ) != 0 )
      s = "[" + this.mName + ", " + new java.util.Date() + ", " + level + "] " + message;

    /* For each of the appoached output stream, print the log message */
    for( int i = 0; i < this.mHandlers.length; i++ ) {
      // Null entries are skipped. These can come from setGlobalOutputStream(null) or
      // addOutputStream(null).
      if( this.mHandlers[i] != null ) {
        this.mHandlers[i].println(s);
        // Flushing after every line makes each message visible at once, even on buffered streams.
        this.mHandlers[i].flush();
      }
    }
  }

  /**
   * Internal method to print the messages on the output streams, along with the method and class being
   * logged, as specified by the logger object. This method is called by other public methods 
   * of the Logger instances.
   * @param level Log level (FATAL,ERROR,WARN,INFO,DEBUG,FINEST)
   * @param message String message
   * @param className Name of the calling class
   * @param methodName Name of the calling method
   */
  private void print(String level, String message, String className, String methodName) {
    // Same layout as the two-argument print, except that "className::methodName" takes the place
    // of the logger name.
    String s = null;
    /* Depending on the flags, construct the final message for printing */
    if( this.mFlags == 0 )
      s = "[" + className + "::" + methodName + ", " + level + "] " + message;
    else
    if( ( this.mFlags & LOG_TIME ) != 0 && ( this.mFlags & LOG_THREAD_NAME ) != 0 )
      s = "[" + className + "::" + methodName + ", " + new java.util.Date() + ", #"
       + Thread.currentThread().getName() + ", " + level + "] " + message;
    else 
    if( ( this.mFlags & LOG_THREAD_NAME ) != 0 )
      s = "[" + className + "::" + methodName + ", #" + Thread.currentThread().getName() + ", "
       + level + "] " + message;
    else 
    if( ( this.mFlags & LOG_TIME ) != 0 )
      s = "[" + className + "::" + methodName + ", " + new java.util.Date() + ", "
        + level + "]" + message;

    /* For each of the appoached output stream, print the log message */
    for( int i = 0; i < this.mHandlers.length; i++ ) {
      // Null entries are skipped here as well, and each line is flushed straight away.
      if( this.mHandlers[i] != null ) {
        this.mHandlers[i].println(s);
        this.mHandlers[i].flush();
      }
    }
  }

  /**
   * Internal method for getting all available Logger instances
   * @return Logger[] An array of all the available Logger instances
   */
  private static Logger[] getAllLoggers() {
    Logger[] loggers;
    Collection col = globalLoggers.values();
    // Returns a snapshot array, so the callers' loops do not walk the live table while they change
    // loggers.
    loggers = (Logger[])col.toArray(new Logger[0]);
    return loggers;
  }

  /**
   * Internal method for getting all available Logger instances as identified by an id string
   * @param id Id string identifying a Logger
   * @return Logger[] An array of all the available Logger instances
   */
  private static Logger[] getAllLoggers(String id) {
    ArrayList als = new ArrayList(10);

    /* Collect all the loggers whose names start with the id passed as the argument */
    Enumeration e = globalLoggers.keys();
    while( e.hasMoreElements() ) {
      String s = (String)e.nextElement();
      if( s == null )
        continue;
      // indexOf(id) == 0 means the name starts with id. For example, id "geo" selects "geo" and
      // "geocoder" but not "mygeo". A null id throws NullPointerException.
      if( s.indexOf(id) == 0 ) {
        als.add(globalLoggers.get(s));
      }
    }
    // Only loggers registered at the time of the call are returned. Loggers created later are not
    // affected by the id-based setters.
    return (Logger[])als.toArray(new Logger[0]);
  }

  /**
   * Internal method for dumping an exception as a string
   * @param e Exception to be dumped
   * @return A string containing dump of an exception
   */
  private static String dumpException(Exception e) {
    StringWriter sw = new StringWriter();       
    PrintWriter pw = new PrintWriter(sw);
    // A null exception throws NullPointerException here.
    e.printStackTrace(pw);
    // Closing the PrintWriter flushes the trace into the StringWriter before it is read.
    pw.close();
    return sw.toString();
  }

}
