/*
 * Runs the same walk as RandomForestTreeIterator but writes a debug log line at each step.
 * Branch-choice lines are written on the way down, as each node's child is looked up. Class-count
 * lines are written on the way back up, so the deepest node's counts appear first and the starting
 * node's appear last. Every override calls super first, so the chosen path and the returned counts
 * are unchanged.
 */
package com.solmero.consia.ml_new.tree.iteration;

import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
class TreeIterationTracer extends RandomForestTreeIterator {
    
    private final Logger logger;
    
    TreeIterationTracer(Logger logger) {
        this.logger = logger;
    }
    
    @Override
    public Map<String, Short> passRecordDownTree(Tree currentNode, FeatureSample sample) {
        Map<String, Short> classCounts = super.passRecordDownTree(currentNode, sample);
        logger.d("Class Counts %s returned after passing down branch %s", classCounts, currentNode);
        return classCounts;
    }
    
    @Override
    protected Map<String, Short> passDownNode(Tree childNodeToIterate, Tree currentNode, FeatureSample sample) {
        Map<String, Short> classCounts = super.passDownNode(childNodeToIterate, currentNode, sample);
        logger.d("Returning classCounts: %s", classCounts);
        return classCounts;
    }
    
    @Nullable
    @Override
    protected Tree getChildNodeToIterate(Tree currentNode, FeatureSample sample) {
        Tree nextNode = super.getChildNodeToIterate(currentNode, sample);
        
        if (currentNode.isLeaf()) {
            logger.d("At Leaf node");
        } else {
            String attributeName = currentNode.getSplitAttributeName();
            
            if (currentNode.isSplitAttributeDiscrete()) {
                String discreteAttributeValue = getDiscreteAttributeValueToLog(sample, attributeName);
                if (nextNode == null) {
                    logger.d("%s: %s - no branch that matches feature value: %s", currentNode.getNodeName(), attributeName, discreteAttributeValue);
                } else {
                    logger.d("%s: %s - going down %s branch", currentNode.getNodeName(), attributeName, discreteAttributeValue);
                }
            } else {
                // Left is logged when the sample's float value is below the split point, and Right
                // otherwise. This only picks the log text, since the real child comes from super.
                // The number logged is the split point, not the sample's value.
                String whichBranch = sample.getAttributeByName(attributeName).getFloatValue() < currentNode.getSplitPoint() ? "Left" : "Right";
                logger.d("%s: %s = %f - going down %s branch", currentNode.getNodeName(), attributeName, currentNode.getSplitPoint(), whichBranch);
            }
        }
        
        return nextNode;
    }
    
    private static String getDiscreteAttributeValueToLog(FeatureSample sample, String attributeName) {
        String discreteAttributeValue = sample.getAttributeByName(attributeName).getValue();
        // An empty discrete value is logged as BLANK so the message has no empty slot.
        if (discreteAttributeValue.length() < 1) {
            discreteAttributeValue = "BLANK";
        }
        return discreteAttributeValue;
    }
}
