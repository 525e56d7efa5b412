/*
 * Describes one split of a decision tree node: the attribute it splits on, stored as a byte, and a
 * threshold when that attribute is continuous. The base class stands for a discrete split, and a
 * private subclass adds the split point for a continuous one. createSplitInfo picks between them
 * from a flag. serialise writes the index, the point and the flag, and deserialise reads them back
 * in the same order. Equality and hashing use the runtime class and the index, and the subclass
 * also uses the point.
 */
package com.solmero.consia.ml.tree;

import com.google.common.base.Preconditions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SplitInfo {

  /**
   * Continuous-attribute split; only this subclass overrides getSplitPoint, so only it can return
   * a threshold.
   */
  private static class NonDiscreteSplitInfo extends SplitInfo {

    private final double splitPoint;

    NonDiscreteSplitInfo(int bestAttributeIndex, double splitPoint) {
      super(bestAttributeIndex);
      this.splitPoint = splitPoint;
    }

    @Override
    public double getSplitPoint() {
      return splitPoint;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      long temp;
      temp = Double.doubleToLongBits(splitPoint);
      // Folds the 64 bits of the double into an int, the same way Double.hashCode does.
      result = prime * result + (int)(temp ^ (temp >>> 32));
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // The base equals already rejects null, a different class and a different attribute index.
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      NonDiscreteSplitInfo other = (NonDiscreteSplitInfo)obj;
      // Compares bit patterns, so NaN equals NaN, while 0.0 and -0.0 are unequal.
      if (Double.doubleToLongBits(splitPoint) != Double.doubleToLongBits(other.splitPoint)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("NonDiscreteSplitInfo [splitPoint=")
             .append(splitPoint).append(", getBestAttributeIndex()=")
             .append(getBestAttributeIndex()).append("]");
      return builder.toString();
    }

  }
  private final byte bestAttributeIndex;

  protected SplitInfo(int bestAttributeIndex) {
    // Values up to 126 keep their value through the byte cast; 130, for example, would wrap to
    // -126.
    Preconditions.checkArgument(bestAttributeIndex < 127, "bestAttributeIndex must smaller than: 127");
    this.bestAttributeIndex = (byte)bestAttributeIndex;
  }

  public byte getBestAttributeIndex() {
    return bestAttributeIndex;
  }

  public double getSplitPoint() {
    throw new RuntimeException("This method should not be called on nodes which split on discrete attributes");
  }

  public boolean isSplitAttributeIsDiscrete() {
    // Discreteness comes from the runtime type alone, because only the continuous subclass is a
    // NonDiscreteSplitInfo.
    return !(this instanceof NonDiscreteSplitInfo);
  }

  public static void serialise(Tree tree, DataOutput out) throws IOException {
    out.writeInt(tree.getSplitAttributeIndex());
    // A discrete node writes 0 as a placeholder here, since asking a discrete node for its split
    // point throws; the field order must match deserialise.
    out.writeDouble(tree.isSplitAttributeDiscrete() ? 0 : tree.getSplitPoint());
    out.writeInt(tree.isSplitAttributeDiscrete() ? 1 : 0);
  }

  public static SplitInfo deserialise(DataInput in) throws IOException {
    // Java evaluates arguments left to right, so the reads follow the int, double, int order
    // written by serialise; any flag above 0 means discrete.
    return createSplitInfo(in.readInt(), in.readDouble(), in.readInt() > 0);
  }

  static SplitInfo createSplitInfo(int bestAttributeIndex, double splitPoint,
                                   boolean splitAttributeIsDiscrete) {
    // For a discrete split the splitPoint argument is dropped.
    return splitAttributeIsDiscrete ? new SplitInfo(bestAttributeIndex) :
                                      new NonDiscreteSplitInfo(bestAttributeIndex, splitPoint);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // The hash depends on the index only; the continuous subclass mixes in its point on top of
    // this.
    int result = prime + bestAttributeIndex;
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
    if (getClass() != obj.getClass()) {
      return false;
    }
    SplitInfo other = (SplitInfo)obj;
    if (bestAttributeIndex != other.bestAttributeIndex) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("SplitInfo [bestAttributeIndex=").append(bestAttributeIndex)
           .append("]");
    return builder.toString();
  }

}
