/*
 * Walks a record from a node to the node where it stops, by recursion: each call asks the node for
 * the child that matches the record, then passDownNode either recurses into that child or returns
 * the current node's class counts. The two protected steps are hooks that a subclass can wrap.
 */
package com.solmero.consia.ml.tree.iteration;

import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@Immutable
@ThreadSafe
class RandomForestTreeIterator implements TreeIterator {


    @Override
    public Map<String, Short> passRecordDownTree(final Tree tree, final AttributeValues attributeValues) {
        Tree childNodeToIterate = getChildNodeToIterate(tree, attributeValues);
        Map<String, Short> classCounts = passDownNode(childNodeToIterate, tree, attributeValues);
        return classCounts;
    }

    protected Map<String, Short> passDownNode(@Nullable Tree childNodeToIterate, Tree tree, AttributeValues attributeValues) {
        if (childNodeToIterate != null) {
            return passRecordDownTree(childNodeToIterate, attributeValues);
        } else {
            // Reached whenever the node gives no child, so the counts of the deepest node reached
            // become the result for the whole walk.
            return tree.getClassCounts();
        }
    }

    @Nullable
    protected Tree getChildNodeToIterate(Tree tree, AttributeValues attributeValues) {
        return tree.getChildNodeToIterate(attributeValues);
    }

}
