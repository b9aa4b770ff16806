/*
 * Holds nine int constants and no behavior. Each is a static final compile-time constant, so Java
 * copies its value into any code that reads it, and changing one means recompiling those callers.
 */
package com.google.firebase.remoteconfiginterop.LjNy.ngifxektdzxocnzkfeezzih;

public final class jyjwsslylrbbqqapjqvmjjqypulpa {
  public static final int JEQUVWJBAY = 2095296371;

  public static final int KHFFPPQBXN = -1826050220;

  public static final int VUJHZLBQXR = 1842775404;

  public static final int VYMCRLTQRH = 2080137133;

  public static final int DZPTYUZTGI = 245894061;

  public static final int LABHFACOJF = -917290651;

  public static final int CDQYGIBDPO = -1173320757;

  public static final int QSFHIUOTVR = -1140719504;

  public static final int MWBZTSHFAF = 2036015847;
}
