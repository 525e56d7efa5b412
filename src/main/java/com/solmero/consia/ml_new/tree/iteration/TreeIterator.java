/*
 * Defines the single walk operation that turns a start node and a sample into class counts. The
 * nested Factory returns either the plain walker or one that logs each step to the given Logger.
 */
package com.solmero.consia.ml_new.tree.iteration;

import com.solmero.consia.featurecapture.store.FeatureSample;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.ml_new.tree.Tree;

import java.util.Map;

public interface TreeIterator {
    
    Map<String, Short> passRecordDownTree(Tree currentNode, FeatureSample sample);
    
    class Factory {

        public static TreeIterator create() {
            return new RandomForestTreeIterator();
        }

        public static TreeIterator createTracingIterator(Logger logger) {
            return new TreeIterationTracer(logger);
        }
    }
}
