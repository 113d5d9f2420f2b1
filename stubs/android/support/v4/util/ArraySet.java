/*
 * Stand-in for the support library's ArraySet (android.support.v4.util), which no registry here
 * serves: a plain set (the framework's android.util.ArraySet is final, so this is a HashSet).
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
