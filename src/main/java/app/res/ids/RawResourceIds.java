/*
 * Declares two int constants sharing the 0x7f0d upper half, numbered 0 and 1.
 */
package app.res.ids;

public final class RawResourceIds {

    public static final int file_types_raw = 0x7f0d0000;

    public static final int zxing_beep = 0x7f0d0001;

}
