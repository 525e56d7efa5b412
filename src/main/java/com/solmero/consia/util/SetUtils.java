package com.solmero.consia.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Every method copies into a new HashSet, so neither argument is changed, duplicates collapse and
 * order is lost. A null argument throws NullPointerException.
 */
public class SetUtils {

  private SetUtils() {}

  /**
   * Symmetric difference of collection s and t: A union B - (A intersection B).
   */
  public static <S> Collection<S> symDifference(Collection<S> s, Collection<S> t) {
    // Example: s={1,2,3}, t={2,3,4}; the union {1,2,3,4} minus the intersection {2,3} gives {1,4}.
    Set<S> result = new HashSet<S>(s);
    result.addAll(t);
    Set<S> intersection = new HashSet<S>(s);
    intersection.retainAll(t);
    result.removeAll(intersection);
    return result;
  }

  /**
   * Return union of two collection s and t: A union B
   */
  public static <S> Collection<S> union(Collection<S> s, Collection<S> t) {
    Collection<S> result = new HashSet<S>(s);
    result.addAll(t);
    return result;
  }

  /**
   * Return intersection of two collection s and t: A intersection B
   */
  public static <S> Collection<S> intersection(Collection<S> s, Collection<S> t) {
    Collection<S> result = new HashSet<S>(s);
    result.retainAll(t);
    return result;
  }

  /**
   * Return the difference between two collection s and t: A minus B
   */
  public static <S> Collection<S> difference(Collection<S> s, Collection<S> t) {
    Collection<S> result = new HashSet<S>(s);
    result.removeAll(t);
    return result;
  }
}
