/*
 * Callback interface that receives a type, a station number and a code value.
 */
package app.sydero;

public interface PositionCallback {
    void onPositionSet(int type, int station_nr, int gcode_val);
}
