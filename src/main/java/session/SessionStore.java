/*
 * Keeps sessions keyed by id, each bound to a client IP and a last-access time, plus one stored
 * file path. Every method is synchronized on the store. validateSession refreshes the access time
 * on a match, and removeExpired drops sessions idle longer than the timeout. accessFile either
 * opens the stored path or replaces it, deleting the previous file.
 */
package session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SessionStore {

  public class Session {
    public long   lastAccess;
    public String ipAddress;

    public Session() {
    }
  }

  public Map<String, Session> sessions;
  public String               filePath        = null;
  /**
   * 8*60*60*1000 = 28,800,000 ms, i.e. eight hours.
   */
  public long                 timeoutMillis   = (long)8 * 60 * 60 * 1000;

  public SessionStore() {
    this.sessions = new HashMap<String, Session>();
  }

  public synchronized void removeExpired() {
    long last = System.currentTimeMillis() - timeoutMillis;
    Iterator<String> i = sessions.keySet().iterator();
    Session cur;
    while (i.hasNext()) {
      cur = sessions.get(i.next());
      // The comparison is strict, so a session last accessed exactly at the cutoff is kept.
      if (cur.lastAccess < last) {
        i.remove();
      }
    }
  }

  public synchronized boolean createSession(String sessionId, String ipAddress) {
    Session s = new Session();
    s.ipAddress = ipAddress;
    s.lastAccess = System.currentTimeMillis();
    // The session is stored only for a non-empty id and a non-null IP; an existing id is replaced.
    if (sessionId != null && ipAddress != null && !sessionId.isEmpty()) {
      sessions.put(sessionId, s);
      return true;
    }
    return false;
  }

  public synchronized boolean validateSession(String sessionId, String ipAddress) {
    Session session = null;
    if (sessionId != null && ipAddress != null) {
      session = sessions.get(sessionId);
    }
    // The IP must match exactly; on a mismatch nothing is refreshed.
    if (session != null && session.ipAddress.equals(ipAddress)) {
      session.lastAccess = System.currentTimeMillis();
      sessions.put(sessionId, session);
      return true;
    }
    return false;
  }

  /**
   * With get true, opens the stored path and returns the stream, which the caller must close, or
   * null if none is set or the file is missing; with get false, deletes the previous file and
   * stores path.
   */
  public synchronized FileInputStream accessFile(boolean get, String path) {
    File f;
    FileInputStream fis = null;
    if (get) {
      if (filePath != null) {
        f = new File(filePath);
        try {
          fis = new FileInputStream(f);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        if (fis != null) {
          return fis;
        }
      }
    } else {
      if (filePath != null) {
        new File(filePath).delete();
      }
      filePath = path;
      return null;
    }
    return null;
  }

}
