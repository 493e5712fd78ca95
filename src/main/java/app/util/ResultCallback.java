/*
 * Callback interface that receives a result code, a key value and message lines.
 */
package app.util;

public interface ResultCallback {
    void onResult(int resultCode, String keyValue, String[] messageTxt);
}
