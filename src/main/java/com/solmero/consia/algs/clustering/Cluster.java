/*
 * Holds one group of clusterable elements with an optional id and a current centroid. Elements are
 * kept in insertion order without duplicates. Adding a single element recomputes the centroid by
 * asking that element for the centroid of the whole set. Merging another cluster copies its
 * elements but leaves the centroid alone. getElements returns a fresh list, and equality compares
 * the element sets only.
 */
package com.solmero.consia.algs.clustering;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public class Cluster<E extends Clusterable< E >, ID > {
  private ID id;
  private E centroid;
  /**
   * LinkedHashSet keeps insertion order for iteration and toString, and drops duplicates according
   * to the elements' equals.
   */
  private Set< E > elements = new LinkedHashSet< E >();

  public Cluster() {
  }

  /**
   * The element set is copied into a new set, so adding to the copy leaves the source unchanged;
   * the centroid object itself is shared.
   */
  public Cluster(final Cluster< E, ID > c) {
    this.id = c.getId();
    this.elements = new LinkedHashSet< E >(c.getElements());
    this.centroid = c.getCentroid();
  }

  /**
   * Goes through add, so the centroid is recomputed after each element. An empty collection leaves
   * both id and centroid null.
   */
  public Cluster(final Collection< E > elements) {
    for (E element : elements) {
      add(element);
    }
  }

  public ID getId() {
    return id;
  }

  public void setId(ID id) {
    this.id = id;
  }

  public int size() {
    return elements.size();
  }

  public void add(final E e) {
    // Null is ignored. A duplicate leaves the set unchanged but still triggers a centroid
    // recomputation.
    if (e != null) {
      this.elements.add(e);
      final E centroid = e.getCentroidOf(this.elements);
      this.setCentroid(centroid);
    }
  }


  /**
   * The centroid is not updated here; call setCentroid afterwards if it must reflect the merged
   * elements.
   */
  public void add(final Cluster<E, ID> c) {
    for (final E element : c.getElements()) {
      this.elements.add(element);
    }
  }
  
  /**
   * True when every element of c is present here, so an empty c always gives true.
   */
  public boolean contains(final Cluster<E, ID> c) {
    boolean contains = true;
    for (final E element : c.getElements()) {
      if (!contains(element)) {
        contains = false;
        break;
      }
    }
    return contains;
  }

  public E getCentroid() {
    return centroid;
  }

  public void setCentroid(E centroid) {
    this.centroid = centroid;
  }

  public boolean contains(final E elem) {
    return this.elements.contains(elem);
  }

  public Collection< E > getElements() {
    // Callers get an insertion-ordered copy, and changing it does not affect this cluster.
    return new LinkedList< E >(this.elements);
  }

  @Override
  public String toString() {
    StringBuilder describe = new StringBuilder();

    for (E e : elements) {
      if (describe.length() > 0) {
        describe.append(",");
      }

      describe.append(e);
    }

    // Elements a and b print as "[a,b]"; an empty cluster prints "[]".
    return "[" + describe.toString() + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 0;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((elements == null) ? 0 : elements.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison, so a subclass instance is never equal to a plain Cluster.
    if (getClass() != obj.getClass()) {
      return false;
    }
    Cluster<?, ?> other = (Cluster<?, ?>) obj;
    if (elements == null) {
      if (other.elements != null) {
        return false;
      }
    } else if (!elements.equals(other.elements)) {
      return false;
    }

    return true;
  }
}
