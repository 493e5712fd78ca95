/*
 * Callback interface that receives the index of a selected item.
 */
package app.util;

public interface IndexCallback {
    void onIndexSelected(int index);
}
