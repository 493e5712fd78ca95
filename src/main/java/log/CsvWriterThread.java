/*
 * Appends one CSV line to a file under external storage on its own thread, and writes the header
 * line first when the file does not exist yet. run creates the target directory and then writes
 * the file. Both steps take a lock that every instance shares, so concurrent writers take turns on
 * directory creation and on opening, writing and closing a file.
 */
package log;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CsvWriterThread extends Thread {
  public String       logLine;
  public String       fileName;
  public String       headerLine;
  public String       directory;
  /**
   * Static, so it is shared by all instances of this class.
   */
  public static Lock  fileLock = new ReentrantLock();

  public CsvWriterThread(String fileName, String directory, String csvHeader, String csvLine) {
    this.fileName = fileName;
    this.directory = directory;
    this.headerLine = csvHeader;
    this.logLine = csvLine;
    // A newline is added only when the string holds none at all; for example "a;b" becomes
    // "a;b\n", while a string already containing "\n" anywhere is kept unchanged.
    if (!csvHeader.contains("\n")) this.headerLine += "\n";
    if (!csvLine.contains("\n")) this.logLine += "\n";
  }

  @Override
  public void run() {
    createDirectory();
    writeFile();
  }

  /**
   * Create log file directory
   */
  public final void createDirectory() {
    fileLock.lock();
    File dir = new File(Environment.getExternalStorageDirectory(), directory);
    if (!dir.exists()) {
      try {
        dir.mkdirs();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    fileLock.unlock();
  }

  /**
   * Write data file
   */
  public final void writeFile() {
    PrintWriter pw = null;
    fileLock.lock();
    try {
      // The path is resolved as directory + "/" + fileName relative to the external storage root.
      File f = new File(Environment.getExternalStorageDirectory(), directory + "/" + fileName);
      boolean fileAlreadyExists = f.exists();
      // The append flag equals the existence check, so an existing file is extended and a new file
      // is created and gets the header.
      pw = new PrintWriter(new BufferedWriter(new FileWriter(f, fileAlreadyExists)));
      if (!fileAlreadyExists) {
        pw.write(this.headerLine);
      }
      pw.write(this.logLine);
      pw.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
    	try{
          pw.close();
    	}catch(Exception ex){
    		
    	}
    }
    fileLock.unlock();
  }

}
