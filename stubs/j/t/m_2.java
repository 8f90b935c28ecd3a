// Stand-in for an obfuscated copy of Kotlin's emptyList() that the code reads: hands on to kotlin-stdlib.
package j.t;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class m_2 {
    public static final List c = CollectionsKt.emptyList();

    private m_2() {
    }
}
