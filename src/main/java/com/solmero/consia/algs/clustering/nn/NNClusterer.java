/*
 * Groups clusterable elements by growing a cluster from each element that is still unclustered. In
 * DISTANCE mode, membership follows a precomputed distance matrix and a search radius. In
 * TRANSITION mode with edges set, it follows transition counts between ids: a count must exceed
 * edgeTransitionThreshold, and its share of the seed's in+out degree must exceed
 * edgePercentThreshold percent. cluster(...) stores the settings, prepare rebuilds membership and
 * the matrix, and createCluster assigns neighbours and keeps expanding from them while spider
 * search is on. Membership is held in the clusters map keyed by cluster id. gridToClusterMap
 * records where ids landed and is read by getExtraClusterGrids, which needs a prior run and
 * setEdges.
 */
package com.solmero.consia.algs.clustering.nn;

import com.solmero.consia.algs.clustering.Cluster;
import com.solmero.consia.algs.clustering.Clusterable;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.Place;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Naive Nearest Neighbour clusterer.
 */
public class NNClusterer< E extends Clusterable< E > > {
  /**
   * Reserved bucket ids in the clusters map; real clusters get ids from nextClusterId, which is 1
   * by default.
   */
  public static final long NOISE = -1;
  public static final long UN_CLUSTERED = 0;

  private static final Logger logger = LoggerFactory.getLogger();

  private List< E > elements;
  /**
   * Pairwise distances indexed in the same order as elements; built only when mode is DISTANCE at
   * prepare time.
   */
  private double[][] neighborMatrix;
  private double neighborThreshold;
  /**
   * Maps cluster id to members. It is a LinkedHashMap, so the returned clusters follow bucket
   * creation order, with UN_CLUSTERED first because prepare fills it before any cluster exists.
   */
  private Map< Long, Collection< E >> clusters;
  private long nextClusterId = 1;
  /**
   * Minimum neighbour count an expanded member needs before its neighbours are pulled in.
   */
  private int minElements = 1;
  private boolean spiderSearch = true;
  private boolean dynamicRadius = false;
  private boolean doTriangles = false;
  private double searchRadiusPercent;
  /**
   * Transition counts between ids; getNeighbors looks them up with the smaller id as the outer key
   * and the larger as the inner key.
   */
  HashMap<Long,HashMap<Long,Integer>> edges;
  /**
   * Maps an element id to the cluster it joined, filled by the neighbour and triangle paths.
   */
  private HashMap<Long,Long> gridToClusterMap = new HashMap<Long,Long>();
  public clusterModes mode = clusterModes.DISTANCE;;

  private long edgeTransitionThreshold = 1;
  private long edgeDistanceThreshold = 5000;
  private long edgePercentThreshold = 10;
  
  public enum clusterModes {
    DISTANCE ,        // cluster based on distance between clusterables
    TRANSITION        // cluster based on transition between clusterables
  };

  /**
   * Fills the upper triangle and mirrors it, so each pair's distance is computed once: 4 elements
   * take 6 calls.
   */
  private double[][] calculateNeighborMatrix() {
    final int elementCount = elements.size();
    final double[][] matrix = new double[elementCount][elementCount];

    for (int i = 0; i < elementCount; i++) {
      final E c1 = elements.get(i);

      for (int j = i + 1; j < elementCount; j++) {
        final E c2 = elements.get(j);
        matrix[i][j] = c1.clusterableDistance(c2);
        matrix[j][i] = matrix[i][j];
      }
      matrix[i][i] = 0;
    }
    return matrix;
  }

  /**
   * Every element starts in UN_CLUSTERED. The copied list fixes the index order used by the matrix
   * and by the seed loop. Mode must already be set, since it decides whether the matrix is built.
   */
  private void prepare(final Collection< E > clusterables) {
    this.clusters = new LinkedHashMap< Long, Collection< E >>();
    this.elements = new ArrayList< E >(clusterables);
    for (final E c : clusterables) {
      assignToCluster(c, UN_CLUSTERED);
    }
    if(mode == clusterModes.DISTANCE)
    {
      this.neighborMatrix = calculateNeighborMatrix();
    }
  }

  /**
   * nextClusterId is the first id handed out; searchRadiusPercent enlarges a dynamic radius that
   * is above neighborThreshold.
   */
  public List< Cluster< E, Long > > cluster(final Collection< E > clusterables, final double neighborThreshold, final long nextClusterId,final boolean dynamicRadius, final double searchRadiusPercent) {
    this.nextClusterId = nextClusterId;
    this.neighborThreshold = neighborThreshold;
    this.dynamicRadius = dynamicRadius;
    this.searchRadiusPercent = searchRadiusPercent;
    prepare(clusterables);
    return cluster();
  }

  private List< Cluster< E, Long > > cluster() {
    // An id is reserved ahead and replaced only when createCluster returns true, so after the loop
    // nextClusterId is one past the last reserved id.
    long clusterId = nextClusterId++;

    for (final E ce : this.elements) {
      // Elements absorbed by an earlier cluster or marked as noise are not used as seeds.
      if (!elementInCluster(ce, UN_CLUSTERED)) {
        continue;
      }

      if (createCluster(ce, clusterId)) {
        clusterId = nextClusterId++;
      }
    }

    List<Cluster<E, Long>> allClusters = new ArrayList<Cluster<E,Long>>();

    for (final Map.Entry<Long, Collection<E>> c : clusters.entrySet()) {
      final Long id = c.getKey();
      final Collection<E> clusterElements = c.getValue();

      // Empty buckets are dropped. A non-empty UN_CLUSTERED or NOISE bucket is returned as a
      // cluster with id 0 or -1.
      if (clusterElements != null && clusterElements.isEmpty() == false) {
        final Cluster<E, Long> cl = new Cluster<E, Long>();
        cl.setId(id);

        for (final E ce : c.getValue()) {
          // Cluster.add recomputes the centroid on every element.
          cl.add(ce);
        }

        allClusters.add(cl);
      }
    }
    return allClusters;
  }
  
  /**
   * Attaches outside grids to place clusters. For each edge with exactly one end inside a place,
   * the outside end joins the inside end's cluster (looked up in gridToClusterMap) when the count
   * is more than edgePercentThreshold percent of the inside element's in+out degree. Example:
   * count 3 with degree 20 gives 300/20 = 15 > 10, so it is added; count 2 gives 10, which is not
   * above 10. Added grids then count as inside for edges visited later, so the result can depend
   * on HashMap iteration order.
   */
  public HashMap<Long,Collection<Long>> getExtraClusterGrids(List<Place> places)
  {
    HashMap<Long,Collection<Long>> extraClusters = new HashMap<Long,Collection<Long>>();
    HashMap<Long,Integer> addedGrids = new HashMap<Long,Integer>();
    
    for (Map.Entry<Long, HashMap<Long, Integer>> edgeRef : edges.entrySet()) {
      long fromGrid = edgeRef.getKey();
      HashMap<Long, Integer> gridEdges = edgeRef.getValue();
      
      if (gridEdges != null) {
        for (Map.Entry<Long, Integer> gridRef : gridEdges.entrySet()) {
          long toGrid = gridRef.getKey();
          int transCount = gridRef.getValue();
          
          if(fromGrid == toGrid )
            continue;
          
          boolean fromInPlace = isGridInPlace(fromGrid,places,addedGrids);
          boolean toInplace = isGridInPlace(toGrid,places,addedGrids);
          
          // Nothing to attach when both ends are inside or both are outside.
          if((fromInPlace && toInplace) || (false == fromInPlace && false == toInplace))
            continue;
          
          if (fromInPlace) {
            E centralPlaceGrid = getElementFromGridId(fromGrid);
            if (centralPlaceGrid != null) {
              int gridTotal = centralPlaceGrid.getInDegree() + centralPlaceGrid.getOutDegree();
              // Integer division, so the percentage is truncated before the comparison.
              boolean percentThreshOK = (gridTotal > 0) && (((transCount*100)/gridTotal)> edgePercentThreshold);
              int percent = 0;
              if (!percentThreshOK) {
                percentThreshOK = (fromGrid == toGrid);
              }
              else { 
                percent = ((transCount*100)/gridTotal);
              }
              
              if ((percentThreshOK)) {
                if(null != extraClusters.get(gridToClusterMap.get(fromGrid))){
                  extraClusters.get(gridToClusterMap.get(fromGrid)).add(toGrid);
                }
                else{
                  Collection<Long> grids = new ArrayList<Long>();                  
                  grids.add(toGrid);
                  extraClusters.put(gridToClusterMap.get(fromGrid), grids);
                }
                
                addedGrids.put(toGrid,1);
              }
            }
          }
          
          // At most one of the two branches runs, because the check above leaves exactly one end
          // inside.
          if(toInplace){
            E centralPlaceGrid = getElementFromGridId(toGrid);
            if (centralPlaceGrid != null) {
              int gridTotal = centralPlaceGrid.getInDegree() + centralPlaceGrid.getOutDegree();
              boolean percentThreshOK = (gridTotal > 0) && (((transCount*100)/gridTotal)> edgePercentThreshold);
              int percent = 0;
              if (!percentThreshOK) {
                percentThreshOK = (fromGrid == toGrid);
              }
              else { 
                percent = ((transCount*100)/gridTotal);
              }
              
              if ((percentThreshOK)) {
                if(null != extraClusters.get(gridToClusterMap.get(toGrid))){
                  extraClusters.get(gridToClusterMap.get(toGrid)).add(fromGrid);
                }
                else{
                  Collection<Long> grids = new ArrayList<Long>();                  
                  grids.add(fromGrid);
                  extraClusters.put(gridToClusterMap.get(toGrid), grids);
                }
                addedGrids.put(fromGrid,1);
              }
            }
          }
        }
      }
    }
    return extraClusters;
  }
  
  /**
   * A grid already in addedGrids counts as inside; otherwise every grid of every place is scanned.
   */
  private static boolean isGridInPlace(long grid,List<Place> places,HashMap<Long,Integer> addedGrids)
  {
    if(null == addedGrids.get(grid)){
      for(Place place: places){
        for(Grid pGrid: place.getGrids()){
          if(pGrid.getId() == grid)
          {
            return true;
          }
        }
      }
      return false;
    }
    else{
      return true;
    }
  }
  
  
  /**
   * Linear scan by id that returns the first match, or null when no element has that id.
   */
  private E getElementFromGridId(long gridId)
  {
    E element=null;
    for(int i=0,numElems = elements.size();i<numElems;i++){
      if(elements.get(i).getId() == gridId){
        element = elements.get(i);
        break;
      }
    }
    
    return element;
  }

  /**
   * In DISTANCE mode the radius is neighborThreshold, or, with dynamicRadius, the seed's average
   * accuracy raised to at least the threshold. Example: threshold 50, accuracy 80 and 25 percent
   * give 80 + 20 = 100; accuracy 30 gives 50.
   */
  private boolean createCluster(final E ce, final long clusterId) {
    double radius = Integer.MAX_VALUE;

    logger.d("NNClusterer.createCluster(): Starting element: " + ce.getId() + " (" + (ce.getInDegree() + ce.getOutDegree()) + ")");

    if(mode == clusterModes.DISTANCE){
      radius = this.neighborThreshold;
      if(this.dynamicRadius){
        radius = ce.getAvgAccuracy();
        logger.d("NNClusterer.createCluster(): AvgAccuracy: " + ce.getAvgAccuracy());
        if(radius < this.neighborThreshold)
            radius = this.neighborThreshold;
        else if (radius > this.neighborThreshold)
            radius += (this.searchRadiusPercent * radius) / 100.0;
      }

      logger.d("NNClusterer.createCluster(): Using search Radius: " + radius);
    }

    final Collection< E > neighbors = getNeighbors(ce, radius,clusterId);

    if (neighbors.size() < 0) {
      assignToCluster(ce, NOISE);
      return false;
    }

    // Only unclustered neighbours are assigned. A neighbour that is already in another cluster
    // stays there but still serves as an expansion point below.
    for (final E nb : neighbors) {
      if (elementInCluster(nb, UN_CLUSTERED)) {
        assignToCluster(nb, clusterId);
        gridToClusterMap.put(nb.getId(), clusterId);
      }
    }

    if (this.spiderSearch) {
      // The seed is removed so only other members remain queued. Each pass takes an arbitrary
      // element in HashSet order, expands it and removes it. Noise members join without being
      // queued, while unclustered ones are queued and assigned.
      neighbors.remove(ce);
      while (neighbors.size() > 0) {
        final E ceq = neighbors.iterator().next();
        final Collection< E > neighbors2 = getNeighbors(ceq, radius,clusterId);
        // With the default minElements of 1, any member that has at least one neighbour is
        // expanded.
        if (neighbors2.size() >= this.minElements) {
          for (final E nb2 : neighbors2) {
            if (elementInCluster(nb2, NOISE)) {
              assignToCluster(nb2, clusterId);
            } else if (elementInCluster(nb2, UN_CLUSTERED)) {
              neighbors.add(nb2);
              assignToCluster(nb2, clusterId);
            } else if (mode == clusterModes.TRANSITION && edges != null) {
              // In TRANSITION mode getNeighbors has already assigned what it returns, so those
              // elements reach this branch and are queued here.
              neighbors.add(nb2);
            }
          }
        }
        neighbors.remove(ceq);
      }
    }

    return true;
  }

  /**
   * In TRANSITION mode with edges set, an element is added when the pair's count exceeds
   * edgeTransitionThreshold, its share of this element's in+out degree exceeds
   * edgePercentThreshold percent (or the pair is the element with itself), and it is still
   * unclustered; it is assigned at once. Example: degree 40 and count 5 give 500/40 = 12, so it is
   * added. Otherwise any element within the radius in the matrix is returned without being
   * assigned, including this element at distance 0.
   */
  private Collection< E > getNeighbors(final E ce, final double radius, final long clusterId) {
    final Collection< E > neighs = new HashSet< E >();
    int cei = 0;

    // indexOf matches by equals and takes the first index.
    cei = this.elements.indexOf(ce);

    int nn = ce.getInDegree() + ce.getOutDegree();

    for (int i = 0, ss = this.elements.size(); i < ss; i++) {
      boolean add = true;
      if(mode == clusterModes.TRANSITION && edges != null){
        long fromGrid = this.elements.get(cei).getId();
        long toGrid = this.elements.get(i).getId();
        if(fromGrid>toGrid){
          fromGrid = this.elements.get(i).getId();
          toGrid = this.elements.get(cei).getId();
        }
        HashMap<Long, Integer> cg = edges.get(fromGrid);
        int percent = 0;

        if ((cg != null) && (cg.get(toGrid) != null)) {
          add = ((cg.get(toGrid) > edgeTransitionThreshold));

          // Integer arithmetic; a degree of 0 fails this test unless the pair is the element with
          // itself.
          boolean percentThreshOK = (fromGrid != toGrid) && (nn > 0) && (((cg.get(toGrid)*100)/ nn)> edgePercentThreshold);
          if (!percentThreshOK) {
            percentThreshOK = (fromGrid == toGrid);
          }
          else { 
            percent = ((cg.get(toGrid)*100)/ nn);
          }
          add = add && percentThreshOK && elementInCluster(this.elements.get(i), UN_CLUSTERED);
        }
        else {
          add = false; // no edge from grid to others
        }
        if (add) {
          neighs.add(this.elements.get(i));
          
          assignToCluster(this.elements.get(i), clusterId);
          gridToClusterMap.put(this.elements.get(i).getId(), clusterId);
          
          logger.d("NNClusterer.createCluster(): FoundNeighbour: " + this.elements.get(i).getId() + " (" + percent + "%)");
        }
      }
      else {
        if (neighborMatrix[cei][i] <= radius) {
          neighs.add(this.elements.get(i));
        }
      }
    }
    
    // Triangle pass: a still-unclustered element that has an edge with the seed is added when some
    // found neighbour, other than the seed, has an edge with the larger of the seed's and the
    // candidate's ids.
    if(doTriangles){
      Collection< E > extraNeighs = new HashSet< E >();      
      if(mode == clusterModes.TRANSITION && edges != null){
        int ss = this.elements.size();
        for (int i = 0; i < ss; i++) {
          
          if(elementInCluster(this.elements.get(i), UN_CLUSTERED))
          {
            boolean add = false; 
            long from = this.elements.get(cei).getId(); 
            long to = this.elements.get(i).getId();
            
            if(from>to){
              long temp = from;
              from = to;
              to = temp;
            }
            HashMap<Long, Integer> cg = edges.get(from);
    
            if((cg != null) && (cg.get(to) != null))
            {
    
              for(E neigh: neighs)
              {
                if(this.elements.get(cei).getId() == this.elements.get(this.elements.indexOf(neigh)).getId())
                {
                  continue;
                }
                
                long nStart = this.elements.get(this.elements.indexOf(neigh)).getId();
                
                long nEnd = to;
                if(nStart>nEnd){
                  long t = nStart;
                  nStart = nEnd;
                  nEnd = t;
                }
                cg = edges.get(nStart);
                
                if(cg != null && null != cg.get(nEnd))
                {
                  add = true;
                }
                
                if(add){
                  extraNeighs.add(this.elements.get(i));
                  assignToCluster(this.elements.get(i), clusterId);
                  gridToClusterMap.put(this.elements.get(i).getId(), clusterId);
                  logger.d("NNClusterer.createCluster(): FoundTriangleNeighbour: " + this.elements.get(i).getId() + " with grid " + this.elements.get(this.elements.indexOf(neigh)).getId());
                  break;
                }
              }
            }
          }
        }
      }
      
      // Merged only after the loop, so elements found in this pass are not used as links for other
      // candidates in the same call.
      neighs.addAll(extraNeighs);
    }

    return neighs;
  }

  /**
   * False when the bucket was never created.
   */
  private boolean elementInCluster(final E elem, final long clusterIdx) {
    final Collection< E > icl = this.clusters.get(clusterIdx);

    if (icl != null) {
      return icl.contains(elem);
    } else {
      return false;
    }
  }

  /**
   * Only NOISE and UN_CLUSTERED are cleared before the add. Callers here pass only elements that
   * are unclustered, noise or already in the target cluster.
   */
  private void assignToCluster(final E elem, final long clusterIdx) {

    if (elementInCluster(elem, NOISE)) {
      removeElementFromCluster(elem, NOISE);
    }

    if (elementInCluster(elem, UN_CLUSTERED)) {
      removeElementFromCluster(elem, UN_CLUSTERED);
    }

    Collection< E > cel = this.clusters.get(clusterIdx);
    if (cel == null) {
      cel = new HashSet< E >();
      this.clusters.put(clusterIdx, cel);
    }
    cel.add(elem);
  }

  private boolean removeElementFromCluster(final E elem, final long clusterIdx) {
    final Collection< E > cel = this.clusters.get(clusterIdx);
    if (cel != null) {
      return cel.remove(elem);
    } else {
      return false;
    }
  }

  public boolean isSpiderSearch() {
    return spiderSearch;
  }

  public void setSpiderSearch(boolean spiderSearch) {
    this.spiderSearch = spiderSearch;
  }

  public boolean isDynamicRadius() {
    return dynamicRadius;
  }

  public void setDynamicRadius(boolean dynamicRadius) {
    this.dynamicRadius = dynamicRadius;
  }

  public HashMap<Long,HashMap<Long,Integer>> getEdges() {
    return edges;
  }

  /**
   * The map is kept by reference, so later changes to it affect following runs.
   */
  public void setEdges(HashMap<Long,HashMap<Long,Integer>> edges) {
    this.edges = edges;
  }

  public clusterModes getMode() {
    return mode;
  }

  public void setMode(clusterModes mode) {
    this.mode = mode;
  }

  public long getEdgeTransitionThreshold() {
    return edgeTransitionThreshold;
  }

  public void setEdgeTransitionThreshold(long edgeTransitionThreshold) {
    this.edgeTransitionThreshold = edgeTransitionThreshold;
  }

  public long getEdgeDistanceThreshold() {
    return edgeDistanceThreshold;
  }

  public void setEdgeDistanceThreshold(long edgeDistanceThreshold) {
    this.edgeDistanceThreshold = edgeDistanceThreshold;
  }

  public long getEdgePercentThreshold() {
    return edgePercentThreshold;
  }

  public void setEdgePercentThreshold(long edgePercentThreshold) {
    this.edgePercentThreshold = edgePercentThreshold;
  }

  public boolean isDoTriangles() {
    return doTriangles;
  }

  public void setDoTriangles(boolean doTriangles) {
    this.doTriangles = doTriangles;
  }

}
