/*
 * Stand-in for at.grabner:circleprogress (not served): TextMode, what a CircleProgressView writes
 * in its middle.
 */
package at.grabner.circleprogress;

public enum TextMode {
    /** The text given with setText. */
    TEXT,
    /** The value as a percentage of the maximum. */
    PERCENT
}
