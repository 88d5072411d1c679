/*
 * Stand-in for at.grabner:circleprogress (not served): Direction, the way the progress bar of a
 * CircleProgressView grows from the top of the ring.
 */
package at.grabner.circleprogress;

public enum Direction {
    /** Clockwise. */
    CW,
    /** Counter-clockwise. */
    CCW
}
