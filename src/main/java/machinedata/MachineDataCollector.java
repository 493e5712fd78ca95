package machinedata;

import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Saves the last machine data status info received:
 * operation mode, pieces produced and pieces left to produce
 * 
 */
public class MachineDataCollector {

  /**
   * Machine data types.
   * 
   */
  public enum DataType {
    MODE (1), 
    PIECES_LEFT_TO_PRODUCE(2),
    PIECES_PRODUCED(3), 
    PIECES_SKIPPED(4), 
    TOTAL_MACHINE_PRODUCTION(5), 
    ERROR_CODE(6);

    public final int code;

    private DataType(int code) {
      this.code = code;
    }

    public int getCode() {
      return this.code;
    }
  };

  /**
   * Store a single data element: type of data and its value
   */
  public class DataEntry {
    public final DataType type;
    public final String   value;
    public final long     timestamp;

    public DataEntry(DataType type, String value) {
      this.type = type;
      this.value = value;
      this.timestamp = System.currentTimeMillis();

    }

    public long getTimestamp() {
      return this.timestamp;
    }

    public DataType getType() {
      return this.type;
    }

    public String getValue() {
      return this.value;
    }

  }

  public final String                    workingFolder;
  public final String                    filesDir;
  public final long                      quietPeriodMillis = 1100; // 1.1 sec
  /**
   * Keyed by DataType code, so only the latest value per type is kept and the codes set the output
   * order.
   */
  public Map<Integer, DataEntry>         entries           = new HashMap<Integer, DataEntry>();
  public boolean                         changed           = false;
  public List<Thread>                    workerThreads     = new ArrayList<Thread>();
  public String                          machineName       = "btName not set";

  public MachineDataCollector(String workingFolder, String filesDir) {
    this.workingFolder = workingFolder;
    this.filesDir = filesDir;
  }

  /**
   * @return true if the folder where data are saved to exists
   */
  public boolean directoryExists() {
    File dir = new File(Environment.getExternalStorageDirectory(), workingFolder);
    return (dir.exists() && dir.isDirectory());
  }

  
  /**
   * @param btName is used as part of the output filename
   */
  public void setMachineName(String btName) {
    this.machineName = btName;
  }

  /**
   * Clears stored values and the changed flag, so nothing is written until the next update.
   */
  public void reset() {
    entries.clear();
    changed = false;
  }

  /**
   * Stores the value for the given type if it differs from the value stored last for that type
   */
  public void update(DataType type, String value) {
    // An equal value keeps the stored entry and its timestamp. Repeating a value therefore neither
    // marks data changed nor delays a flush.
    boolean updateValues = true;
    if (entries.containsKey(type.getCode())) {
      if (entries.get(type.getCode()).getValue().compareTo(value) == 0) {
        updateValues = false;
      }
    }
    if (updateValues) {
      entries.put(type.getCode(), new DataEntry(type, value));
      changed = true;
    }
  }

  /**
   * Check the last update time of the stored data. If the quiet period time has elapsed, write the received entries
   * to a text file.
   */
  public void flushIfQuiet() {
    // Meant to be called repeatedly. It does nothing until an update has changed data.
    if (changed) {
      long now = System.currentTimeMillis();
      long latestTimestamp = 0;
      for (Iterator<Map.Entry<Integer, DataEntry>> iterator = entries.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<Integer, DataEntry> ele = iterator.next();
        if (ele.getValue().getTimestamp() > latestTimestamp) {
          latestTimestamp = ele.getValue().getTimestamp();
        }
      }
      // The newest entry must be more than 1100 ms old. If it is stamped 5000, a call at 6100
      // waits and a call at 6101 writes.
      if (latestTimestamp + this.quietPeriodMillis < now) { // flush if no change since 1.1 seconds
        // Cleared before writing so a snapshot is written once. A later change sets it again.
        changed = false;
        List<Integer> typeNumbersList = new ArrayList<Integer>(entries.keySet());
        // Sorting by type code writes the lines in code order, 1 to 6.
        Collections.sort(typeNumbersList);
        List<Pair<Integer, String>> l = new ArrayList<Pair<Integer, String>>();
        for(int i=0;i<typeNumbersList.size();i++){
          DataEntry e = entries.get(typeNumbersList.get(i));
          // The writer gets its own list, so later changes to the map do not reach a running
          // thread.
          if (e != null) l.add(new Pair<Integer, String>(new Integer(e.getType().getCode()), new String(e.getValue())));
        }
        if (!l.isEmpty()) {
          Thread t = new DataFileWriter(this.workingFolder, this.filesDir,this.machineName, l);
          t.setPriority(Thread.NORM_PRIORITY);
          t.start();
          workerThreads.add(t);
        }
        // join all finished threads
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

}
