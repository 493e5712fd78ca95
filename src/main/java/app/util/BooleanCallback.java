/*
 * Callback interface that reports the end of an operation with one boolean.
 */
package app.util;

public interface BooleanCallback {
    void onFinished(boolean v);
}
