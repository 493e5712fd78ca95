package app.screen;

// Timestamp, bit count and index of a frame.
public class FrameInfo {

    /* holds the frame timestamp*/
    public long timestamp;
    /*  holds the frame bit count */
    public int bitCount;
    /* holds the frame index */
    public int index;
}
