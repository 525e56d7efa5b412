/*
 * Describes how a decision tree node splits: the base type holds only the attribute name, used for
 * discrete splits, and the private NonDiscreteSplitInfo subclass adds a numeric split point.
 * createSplitInfo picks the type from a discrete flag. serialise and deserialise write and read a
 * fixed record of an attribute index byte, a split point double and a discrete flag int, and both
 * sides must keep that order for stored models to read back.
 */
package com.solmero.consia.ml_new.tree;

import com.solmero.consia.featurecapture.store.attributes.AttributeStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents the best information to split on a particular attribute.
 */
public class SplitInfo {
    private final String bestAttributeName;

    protected SplitInfo(String bestAttributeName) {
        this.bestAttributeName = bestAttributeName;
    }

    public String getBestAttributeName() {
        return bestAttributeName;
    }

    /**
     * Only NonDiscreteSplitInfo overrides this, so calling it on a discrete split throws.
     */
    public double getSplitPoint() {
        throw new RuntimeException(
                "This method should not be called on nodes which split on discrete attributes");
    }

    /**
     * Discreteness is decided by runtime type: any instance other than NonDiscreteSplitInfo counts
     * as discrete.
     */
    public boolean isSplitAttributeIsDiscrete() {
        return !(this instanceof NonDiscreteSplitInfo);
    }

    /**
     * Serialise the split information.
     *
     * @param serialiser The attribute serialiser.
     */
    public static void serialise(AttributeStore.AttributeNameSerialiser serialiser,
            Tree treeNode, DataOutput dos) throws IOException {
        final String splitAttributeName = treeNode.getSplitAttributeName();

        // The attribute is written as its serialiser index narrowed to one byte, not as its name;
        // a discrete split writes 0.0 as its point and flag 1, a continuous one writes its real
        // point and flag 0.
        dos.writeByte(serialiser.getAttributeIndexByName(splitAttributeName).byteValue());
        dos.writeDouble(treeNode.isSplitAttributeDiscrete() ? 0 : treeNode
                .getSplitPoint());
        dos.writeInt(treeNode.isSplitAttributeDiscrete() ? 1 : 0);
    }

    public static SplitInfo deserialise(AttributeStore.AttributeNameSerialiser attrNameSerialiser,
            DataInput dis) throws IOException {
        String bestAttributeName = attrNameSerialiser.getAttributeNameByIndex(dis.readByte());
        double bestSplitPoint = dis.readDouble();
        // Any positive flag reads as discrete, so the 1 and 0 written by serialise map back to
        // discrete and continuous.
        boolean discreteSplitAttribute = dis.readInt() > 0;
        return createSplitInfo(bestAttributeName, bestSplitPoint, discreteSplitAttribute);
    }

    static SplitInfo createSplitInfo(String attributeName, double bestSplitPoint,
            boolean discreteSplitAttribute) {
        // For discrete splits the passed split point is discarded.
        return discreteSplitAttribute ? new SplitInfo(attributeName) : new NonDiscreteSplitInfo(
                attributeName, bestSplitPoint);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SplitInfo [");
        builder.append("bestAttributeName=").append(bestAttributeName);
        builder.append("]");
        return builder.toString();
    }

    private static class NonDiscreteSplitInfo extends SplitInfo {
        private final double splitPoint;

        NonDiscreteSplitInfo(String bestAttrName, double splitPoint) {
            super(bestAttrName);
            this.splitPoint = Double.valueOf(splitPoint);
        }

        @Override
        public double getSplitPoint() {
            return splitPoint;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            // Combines the base hash with the two 32-bit halves of the split point's bit pattern.
            int result = super.hashCode();
            long temp;
            temp = Double.doubleToLongBits(splitPoint);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object other) {
            boolean isEqual = true;
            if (this == other) {
                isEqual = true;
            } else if (!super.equals(other)) {
                isEqual = false;
            } else if (getClass() != other.getClass()) {
                isEqual = false;
            } else {
                final NonDiscreteSplitInfo otherSplitInfo = (NonDiscreteSplitInfo) other;
                // Comparing bit patterns instead of using == makes NaN equal to itself and keeps
                // 0.0 and -0.0 apart.
                if (Double.doubleToLongBits(this.splitPoint) != Double
                        .doubleToLongBits(otherSplitInfo.splitPoint)) {
                    isEqual = false;
                }
            }
            return isEqual;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("NonDiscreteSplitInfo [");
            builder.append("splitPoint=").append(splitPoint);
            builder.append(", getBestAttributeName()=")
                    .append(getBestAttributeName());
            builder.append("]");
            return builder.toString();
        }
    }
}
