/*
 * Adds debug logging to the record walk without changing its result. Each hook calls the parent
 * step first and then logs. The branch choice for a node is therefore logged before the recursion
 * into its child, and class counts are logged as the recursion unwinds from the stopping node back
 * to the root. Split attribute indices are turned into readable names using the supplied list.
 */
package com.solmero.consia.ml.tree.iteration;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
class TreeIterationTracer extends RandomForestTreeIterator {

    private final Logger logger;
    /**
     * Attribute names indexed by split attribute index; an empty or too short list makes the name
     * fall back to a placeholder.
     */
    private final List<String> nodeNames;

    TreeIterationTracer(final Logger logger, final List<String> nodeNames) {
        this.logger = logger;
        this.nodeNames = nodeNames;
    }

    @Override
    public Map<String, Short> passRecordDownTree(final Tree tree, final AttributeValues attributeValues) {
        final Map<String, Short> classCounts = super.passRecordDownTree(tree, attributeValues);

        logger.d("Class Counts %s returned after passing down branch %s", classCounts, tree);

        return classCounts;
    }

    @Override
    protected Map<String, Short> passDownNode(final Tree childNodeToIterate, final Tree tree, final AttributeValues attributeValues) {
        final Map<String, Short> classCounts = super.passDownNode(childNodeToIterate, tree, attributeValues);

        logger.d("Returning classCounts: %s", classCounts);

        return classCounts;
    }

    @Override
    @Nullable
    protected Tree getChildNodeToIterate(final Tree tree, final AttributeValues attributeValues) {
        // The child is fetched before logging so the message can say whether a branch matched; the
        // value is returned unchanged.
        Tree childNodeToIterate = super.getChildNodeToIterate(tree, attributeValues);

        if (tree.isLeaf()) {
            logger.d("At Leaf node");
        } else {
            final byte splitAttributeIndex = tree.getSplitAttributeIndex();
            final String nodeAttributeName = getNodeAttributeName(splitAttributeIndex);

            if (tree.isSplitAttributeDiscrete()) {
                final String discreteAttributeValueToLog = getDiscreteAttributeValueToLog(attributeValues, splitAttributeIndex);

                if (childNodeToIterate == null) {
                    logger.d("%s: %s - no branch that matches feature value: %s", tree.getNodeName(), nodeAttributeName, discreteAttributeValueToLog);
                } else {
                    logger.d("%s: %s - going down %s branch", tree.getNodeName(), nodeAttributeName, discreteAttributeValueToLog);
                }

            } else {
                final Double attributeValue = attributeValues.getDoubleAttributeValue(splitAttributeIndex);
                   // The direction is recomputed from the record's value for the message only:
                   // value 2.5 with split point 3.0 logs Left, and a value equal to the split
                   // point logs Right.
                   final String branchDirection = attributeValue.doubleValue() < tree.getSplitPoint() ? "Left" : "Right";
                   logger.d("%s: %s = %f - going down %s branch", tree.getNodeName(), nodeAttributeName, tree.getSplitPoint(), branchDirection);

            }
        }
        return childNodeToIterate;
    }

    /**
     * Returns the name at the split index, or the placeholder when the list is empty or the index
     * is past its end; for example, index 5 with three names gives the placeholder.
     */
    protected String getNodeAttributeName(final byte splitAttributeIndex) {
        String nodeAttributeName = "AttributeName:Unknown";
        if (!nodeNames.isEmpty()) {
            if (splitAttributeIndex < nodeNames.size()) {
                nodeAttributeName = nodeNames.get(splitAttributeIndex);
            }
        }
        return nodeAttributeName;
    }

    private static String getDiscreteAttributeValueToLog(final AttributeValues attributeValues,
                                                         final byte splitAttributeIndex) {
        final String attributeValue = attributeValues.getAttributeValue(splitAttributeIndex);
        // Empty values are logged as BLANK so they stay visible in the message.
        return attributeValue.length() < 1 ? "BLANK" : attributeValue;
    }

}
