/*
 * Callback interface that receives three axis values, each with its own active flag.
 */
package app.sydero;

public interface AxisCallback {
    void onAxesChanged(boolean axis_x_active, float x, boolean axis_y_active, float y, boolean axis_z_active, float z);
}
