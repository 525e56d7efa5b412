/*
 * Walks one feature sample down a tree and returns the class counts of the node where the descent
 * stops. passRecordDownTree asks the current node for the child that fits the sample and hands it
 * to passDownNode, which recurses into that child. Both steps are protected hooks that a subclass
 * can wrap. The class keeps no state between calls.
 */
package com.solmero.consia.ml_new.tree.iteration;

import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
@Immutable
class RandomForestTreeIterator implements TreeIterator {
    
    @Override
    public Map<String, Short> passRecordDownTree(Tree currentNode, FeatureSample sample) {
        
        Tree childNodeToIterate = getChildNodeToIterate(currentNode, sample);
        
        return passDownNode(childNodeToIterate, currentNode, sample);
    }
    
    protected Map<String, Short> passDownNode(@Nullable Tree childNodeToIterate,
            Tree currentNode, FeatureSample sample) {
        final Map<String, Short> result;
        
        // A null child ends the descent here and this node's counts are returned. Each level
        // reached adds two stack frames, one per method.
        if (childNodeToIterate != null) {
            
            result = passRecordDownTree(childNodeToIterate, sample);
        } else {
            result = currentNode.getClassCounts();
        }
        
        return result;
    }
    
    @Nullable
    protected Tree getChildNodeToIterate(Tree currentNode, FeatureSample sample) {
        return currentNode.getChildNodeToIterate(sample);
    }
}
