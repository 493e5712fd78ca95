package log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Appends entries as rows of a monthly CSV file. Each row is written by its own short-lived
 * thread.
 */
public class LogWriter {

  /**
   * An LogEntry consists of a code and a human readable text. The code can be used to check the entry
   * programmatically.
   */
  public class LogEntry {
    public final Date    timestamp = new Date();
    public final LogType type;
    public final String  code;
    public final String  text;

    public LogEntry(LogType type, String code, String text) {
      this.type = type;
      this.code = code;
      this.text = text;
    }

    @Override
    public String toString() {
      // Builds the row Date;Time;Type;Code;Text, in the column order of getCsvHeader.
      return new SimpleDateFormat("yyyy-MM-dd").format(timestamp) + ";"
             + new SimpleDateFormat("HH:mm:ss").format(timestamp) + ";" + type.toString() + ";" + code.toString() + ";"
             + text.toString();
    }

    public String getCsvHeader() {
      return "Date;Time;Type;Code;Text/Description";
    }
  }

  public enum LogType {
    MACHINE_CONNECTED (1), 
    ERROR (2),
    DRV_CONTR_ERROR_WARN_CODE (3),
    POST_ERROR_IDX_START(4);

    public final int code;

    private LogType(int code) {
      this.code = code;
    }
  };

  public List<Thread>                workerThreads = new ArrayList<Thread>();
  public boolean                     running       = false;
  public boolean                     errorOccurred = false;
  public String                      code          = "";
  public String                      text          = "";
  public int                         statusCode    = 0;
  public final String                workingFolder;
  public String                      machineName = "machine_name_not_set";
  public boolean                     errorPending;

  /**
   * @param workingFolder is the working directory for log data
   */
  public LogWriter(String workingFolder) {
    this.workingFolder = workingFolder;
    reset();
  }

  /**
   * @param btName is used as part of the log file name
   */
  public void setMachineName(String btName) {
    this.machineName = btName;
  }

  public void markRunning() {
    this.running = true;
  }

  public void setErrorOccurred(boolean errorOccurred) {
    this.errorOccurred = errorOccurred;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setStatusCode(int code) {
    this.statusCode = code;
  }

  public boolean isRunning() {
    return this.running;
  }

  public boolean isErrorOccurred() {
    return this.errorOccurred;
  }

  public String getCode() {
    return this.code;
  }

  public String getText() {
    return this.text;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  /**
   * Restores the status fields to their initial values. Machine name, errorPending and the worker
   * list are not touched. It is final because the constructor calls it.
   */
  public final void reset() {
    running = false;
    errorOccurred = false;
    code = "";
    text = "";
    statusCode = 0;
  }

  public void clearErrorPending() {
    errorPending = false;
  }

  /**
   * Logs an event of the given LogType with its code and text as a line of the monthly CSV log file. The text is
   * human readable. Code can be used to check the logging entry programmatically.
   * 
   * @param lt is an enumerator which describes the logging entry
   * @param code is a specific format string
   * @param txt is free text which can be read by a human
   */
  public void log(LogType lt, String code, String txt) {
    // Line breaks and runs of semicolons become one space, so an entry stays a single five-column
    // row. For example "a;;b\nc" becomes "a b c". code and txt must not be null.
    code = code.replaceAll("\\n|\\r|;{1,}", " ");
    txt = txt.replaceAll("\\n|\\r|;{1,}", " ");
    // Error types set errorPending and POST_ERROR_IDX_START clears it. Other types leave it
    // unchanged.
    switch(lt){
    case DRV_CONTR_ERROR_WARN_CODE:
    case ERROR:
    	errorPending=true;
    	break;
    case POST_ERROR_IDX_START:
    	if(errorPending){
    		errorPending=false;
    	}
    }
    LogEntry e = new LogEntry(lt, code, txt);
    // The file is log_<month>_<machine>.csv inside <workingFolder>/<yyyy>. The month abbreviation
    // follows the default locale.
    CsvWriterThread csvWr = new CsvWriterThread("log_" + currentMonth() + "_" + this.machineName
                                                + ".csv", workingFolder + File.separator + currentYear(), e.getCsvHeader(),
                            e.toString());
    csvWr.setPriority(Thread.NORM_PRIORITY);
    csvWr.start();
    workerThreads.add(csvWr);
    // Drops writer threads that have finished, so the list does not grow with every entry. Running
    // ones stay.
    joinFinishedThreads();

  }

  public final String currentYear() {
    return new SimpleDateFormat("yyyy").format(new Date());
  }

  public final String currentMonth() {
    return new SimpleDateFormat("MMM").format(new Date());
  }

  public final void joinFinishedThreads() {
    if (!workerThreads.isEmpty()) {
      // Walking backwards lets remove(i) run without shifting entries not yet visited.
      for (int i = workerThreads.size() - 1; i >= 0; i--) {
        if (!workerThreads.get(i).isAlive()) {
          try {
            workerThreads.get(i).join(500);
          } catch (InterruptedException e) {
          }
          workerThreads.remove(i);
        }
      }
    }
  }



}
