/*
 * Defines passing a record down a tree to get class counts, and a factory that returns either the
 * plain walker or one that also logs each step.
 */
package com.solmero.consia.ml.tree.iteration;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.List;
import java.util.Map;

public interface TreeIterator {

    /**
     * Returns the class counts of the node where the record stops.
     */
    Map<String, Short> passRecordDownTree(Tree tree, AttributeValues attributeValues);

    static class Factory {

        public static TreeIterator create() {
            return new RandomForestTreeIterator();
        }

        public static TreeIterator createTracingIterator(final Logger logger,
                                                         final List<String> nodeNames) {
            return new TreeIterationTracer(logger, nodeNames);
        }

    }

}
