/*
 * Contract for items that get clustered: distance, centroid, degree counts, id and average
 * accuracy.
 */
package com.solmero.consia.algs.clustering;

import java.util.Collection;

public interface Clusterable< E extends Clusterable< ? super E > > {
  double clusterableDistance(final E o);

  E getCentroidOf(final Collection< E > c);

  int getOutDegree();

  long getId();

  int getInDegree();
  
  int getAvgAccuracy();
}
