package app.screen;

// Value, parameter number and station of one parameter write.
public class FrameInfo {

    /* holds the value to write*/
    public long value;
    /*  holds the parameter number */
    public int paraNr;
    /* holds the station index */
    public int station;
}
