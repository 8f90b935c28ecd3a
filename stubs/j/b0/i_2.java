// Stand-in for an obfuscated copy of Kotlin's String.startsWith that the code calls: hands on to kotlin-stdlib.
package j.b0;

import kotlin.text.StringsKt;

public final class i_2 {
    private i_2() {
    }

    /** startsWith with its default arguments; bit 1 of mask means ignoreCase was left out (false). */
    public static boolean B(String text, String prefix, boolean ignoreCase, int mask) {
        return StringsKt.startsWith(text, prefix, (mask & 2) == 0 && ignoreCase);
    }
}
