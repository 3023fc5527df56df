package format;

import kotlin.jvm.functions.Function1;

/** un byte come due cifre esadecimali minuscole. */
public final class HexTransform implements Function1<Byte, CharSequence> {
    @Override
    public CharSequence invoke(Byte value) {
        return String.format("%02x", value);
    }
}
