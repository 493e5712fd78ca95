/*
 * Reports whether an operation succeeded, along with its file path.
 */
package session;

public interface SessionCallback {
  public void onResult(boolean result, String filePath);
}
