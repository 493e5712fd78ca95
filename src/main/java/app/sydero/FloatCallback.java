/*
 * Single-method callback interface that receives one changed float value.
 */
package app.sydero;

public interface FloatCallback {
    void onValueChanged(float value);
}
