package app.numeric;

/** Packs a long into a 29-bit signed mantissa and a 3-bit base-16 exponent. */
public final class ScaledNumber {
    private int packed;

    private static int MAX_MANTISSA = 0xfffffff;
    private static int MIN_MANTISSA = 0xf0000000;
    private static int MAX_EXPONENT = 7;
    private static int MANTISSA_MASK = 0x1fffffff;
    private static int EXPONENT_MASK = 0xe0000000;

    public ScaledNumber() {
        packed = 0;
    }

    public ScaledNumber(long value) {
        setValue(value);
    }

    /** Stores the value in packed form, rounding away low hex digits as needed. */
    public final void setValue(long value) {
        // Each pass divides by 16 and rounds half away from zero on the dropped hex digit, raising
        // the exponent by one, for at most seven passes.
        long v = value;

        int exp = 0;
        while (v > MAX_MANTISSA || v < MIN_MANTISSA) {
            int t = (int) (v % 16);
            v /= 16;
            if (t >= 8) {
                v++;
            } else if (t <= -8) {
                v--;
            }
            exp++;
            // After seven divisions the loop stops even if the mantissa is still out of range, and
            // the high bits are then lost to the mask.
            if (exp >= MAX_EXPONENT) {
                break;
            }
        }

        // Exponent goes in the top three bits, mantissa in the low 29; for example 0x20000000
        // needs one division and packs as exponent 1, mantissa 0x2000000.
        packed = ((exp << 29) & EXPONENT_MASK) + (((int) v) & MANTISSA_MASK);
    }

    /** Returns the value reconstructed from the packed form. */
    public final long getValue() {
        // Shifting left then arithmetically right by three sign-extends the 29-bit mantissa.
        long value = ((packed << 3) >> 3);
        int exp = (packed >>> 29);
        // Each exponent step multiplies by 16, so rounded-away digits come back as zeros.
        for (int i = 0; i < exp; i++) {
            value <<= 4;
        }
        return value;
    }

    /** Sets the packed representation directly. */
    public final void setPacked(int packed) {
        this.packed = packed;
    }

    /** Returns the packed representation. */
    public final int getPacked() {
        return packed;
    }
}
