/*
 * Writes a snapshot of type-code/value pairs to a timestamped text file in a per-weekday
 * subdirectory of the working folder on external storage, on a background thread. The constructor
 * fixes the file name and weekday from one Date. run first maintains the weekday directory and
 * then writes the file. A directory is deleted and recreated when its creation marker, a file
 * named weekday + "_created" in filesDir, is older than six days or lies in the future. A lock
 * shared by all instances serializes directory upkeep and file writing.
 */
package machinedata;

import android.os.Environment;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataFileWriter extends Thread {
  public List<Pair<Integer, String>>  entries;
  public String                       weekDay;
  public String                       fileName;
  public String                       workingFolder;
  public final String                 filesDir;
  public static Lock                  fileLock = new ReentrantLock();
  public DataFileWriter(String workingFolder, String filesDir, String btName,
                        List<Pair<Integer, String>> dataEntries) {
    this.filesDir = filesDir;
    Date curDate = new Date();
    // The name is btName, an underscore, then the date and time down to the second; two writers
    // with the same btName in the same second get the same name, and the later one overwrites.
    this.fileName = btName + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(curDate).toString() + ".txt";
    // English abbreviated day names such as "Mon" give at most seven directories, which are reused
    // week after week.
    this.weekDay = new SimpleDateFormat("EE", Locale.ENGLISH).format(curDate.getTime());
    this.workingFolder = workingFolder;
    this.entries = dataEntries;
  }

  @Override
  public void run() {
    ensureWeekDirectory();
    writeDataFile();

  }

  /**
   * Create the directory of the current week day if it does not exist. An existing one is deleted first if it was
   * created more than six days ago or after the current time.
   */
  public final void ensureWeekDirectory() {
    fileLock.lock();    
    // Null when no marker exists or it is unreadable; in that case nothing is deleted.
    Long timeCreated=readCreatedEpoch(this.weekDay);
    // if timestamp is more than 6 days old, delete the directory
    if(timeCreated!=null){
      long currentTime = System.currentTimeMillis();
      // 6*24*60*60*1000 = 518,400,000 ms, which fits in an int; a marker older than this makes the
      // directory stale.
      if(currentTime>timeCreated.longValue()+6*24*60*60*1000){
        // delete directory if it is more than 6 days old
        deleteDirectory(this.workingFolder+"/"+this.weekDay);
      }else if(currentTime < timeCreated){
        // delete directory if the current time is before its created timestamp
        deleteDirectory(this.workingFolder+"/"+this.weekDay);
      }
    }
    File dir = new File(Environment.getExternalStorageDirectory(), this.workingFolder + "/" + this.weekDay);
    if (!dir.exists()) {
      try {
        // The marker is written only when mkdirs creates the directory; an existing directory
        // keeps the age of its earlier marker.
        if(dir.mkdirs()){
          // write the timestamp to the filesDir info directory
          writeCreatedMarker(this.weekDay);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    fileLock.unlock();
  }

  /**
   * Write data file
   */
  public final boolean writeDataFile() {
    Writer writer = null;
    boolean success=false;
    fileLock.lock();
    try {
      // FileOutputStream without append replaces any file with the same name.
      writer =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), this.workingFolder + "/" + this.weekDay + "/" + this.fileName))));
      for(Pair<Integer, String> element: this.entries){
        // Each entry becomes one line "code;value", e.g. "1;AUTO".
        writer.write(element.first.toString()); 
        writer.write(';'); 
        writer.write(element.second.toString());
        writer.write('\n');
      }
      writer.close();
      success=true;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try{
        writer.close();
      }catch(Exception ex){
        
      }
    }
    fileLock.unlock();
    return success;
  }
  
  /**
   * This takes no lock itself; in this class it is called only from ensureWeekDirectory while the
   * lock is held. An older marker is deleted so the new one starts empty.
   */
  public final boolean writeCreatedMarker(String weekDay){
    boolean success=false;
    Date curDate = new Date();
    long curTime=System.currentTimeMillis();
    Writer writer = null;
    try {
      File f = new File(this.filesDir+"/"+weekDay+"_created");
      if(f.exists()){
        f.delete();
      }
      f.createNewFile();
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
      // readCreatedEpoch parses only this first line; the second line is for human readers.
      writer.write(Long.toString(curTime));
      writer.write('\n');
      writer.write("directory:"+weekDay+" created DateTime:"+curDate.toString()); 
      writer.write('\n');
      writer.close();
      success=true;
    }catch(Exception ex){
      
    }finally{
      try{
        writer.close();
      }catch(Exception ex){
        
      }
    }
    return success;
  }
  
  /**
   * Any exception, such as a missing file or a non-numeric first line, is swallowed and yields
   * null.
   */
  public final Long readCreatedEpoch(String weekDay){
    BufferedReader reader = null;
    Long epoch=null;
    try{
      reader=new BufferedReader(new InputStreamReader(new FileInputStream(new File(this.filesDir+"/"+weekDay+"_created"))));
      String line = reader.readLine();
      if(line!=null){
        epoch = Long.valueOf(line.trim()).longValue();
      }
      reader.close();
    }catch(Exception ex){
      
    }finally{
      try{
        reader.close();
      }catch(Exception ex){
        
      }
    }
    return epoch;
  }
  
  /**
   * dirName is relative to the external storage root; a path that is not a directory is ignored,
   * and an IOException from deletion is swallowed.
   */
  public final void deleteDirectory(String dirName){
    File f = new File(Environment.getExternalStorageDirectory(), dirName);
    if(f.isDirectory()){
      try{
        fileutil.DirectoryUtil.deleteRecursively(f);
      }catch(IOException ioEx){
        
      }
    }
  }

}
