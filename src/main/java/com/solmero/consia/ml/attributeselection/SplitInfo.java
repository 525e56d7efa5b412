package com.solmero.consia.ml.attributeselection;

import java.nio.ByteBuffer;

/**
 * Stores the information needed to split the set of attributes into two where maximum information gain is achieved
 */
public class SplitInfo {

    private boolean maxGainIsPositive;

    private int bestAttributeIndex = -1; // -1 means the best split is not found

    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    private double splitPoint = Double.MIN_VALUE;

    private boolean splitAttributeIsDiscrete = false;

    /**
     *
     * @return if the split attribute is a discrete or numeric
     */
    public boolean isSplitAttributeIsDiscrete() {
        return splitAttributeIsDiscrete;
    }

    void setSplitAttributeIsDiscrete(boolean val) {
        splitAttributeIsDiscrete = val;
    }

    /**
     *
     * @return index of the best attribute to split on, -1 if attribute was not found
     */
    public int getBestAttributeIndex() {
        return bestAttributeIndex;
    }

    void setBestAttributeIndex(int index) {
        bestAttributeIndex = index;
    }

    /**
     *
     * @return the best split point for the best attribute, if it is numeric
     */
    public double getSplitPoint() {
        return splitPoint;
    }

    void setSplitPoint(double val) {
        splitPoint = val;
    }

    /**
     *
     * @return if the maximum information gain was positive or negative
     */
    public boolean isMaxGainPositive() {
        return maxGainIsPositive;
    }

    void setMaxGain(double val) {
        // A gain of exactly 0 counts as not positive.
        maxGainIsPositive = val > 0.00;
    }

    public  void serialise(ByteBuffer byteBuffer) {
        // The layout is an int index, a double split point and an int flag, 16 bytes in all.
        // deserialise must read them in this order. maxGainIsPositive is not written.
        byteBuffer.putInt(bestAttributeIndex);
        byteBuffer.putDouble(splitPoint);
        byteBuffer.putInt(splitAttributeIsDiscrete ? 1 : 0);
    }

    public void deserialise(ByteBuffer byteBuffer) {
        this.bestAttributeIndex = byteBuffer.getInt();
        this.splitPoint = byteBuffer.getDouble();
        // Any positive int reads as true. maxGainIsPositive keeps its earlier value.
        this.splitAttributeIsDiscrete = byteBuffer.getInt() > 0;
    }

    @Override
    public String toString() {
        return "SplitInfo [bestAttributeIndex=" + bestAttributeIndex + ", splitPoint="
                + splitPoint + ", maxGainIsPositive=" + maxGainIsPositive
                + ", splitAttributeIsDiscrete=" + splitAttributeIsDiscrete + "]";
    }

}
