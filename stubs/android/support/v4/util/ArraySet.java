// Stand-in for the Android support library's android.support.v4.util.ArraySet (not served by this
// project's registries). The callers use it only through java.util.Set.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
