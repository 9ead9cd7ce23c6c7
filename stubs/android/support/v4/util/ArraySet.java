// Stand-in for the support library's ArraySet: a plain java.util hash set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
