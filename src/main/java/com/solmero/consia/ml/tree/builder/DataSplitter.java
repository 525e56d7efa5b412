/*
 * Partitions a record set by a split into labelled subsets whose keys match the child keys that
 * branches use: "0" and "1" for a continuous split, the attribute's values for a discrete one.
 * Each subset is rebuilt as DataRecords with the original attribute definitions and class
 * attribute, so it can be split again further down.
 */
package com.solmero.consia.ml.tree.builder;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.tree.SplitInfo;

import java.util.List;
import java.util.Map;

class DataSplitter {

  static Map<String, DataRecords> splitData(DataRecords data, SplitInfo splitInfo) {
    Map<String, List<DataRecord>> subPartitions = getSubPartitions(data, splitInfo);
    Map<String, DataRecords> result = Maps.newHashMap();
    for (Map.Entry<String, List<DataRecord>> entry : subPartitions.entrySet()) {
      // Carries the parent's attribute list and class attribute over, so the subset is interpreted
      // the same way.
      DataRecords dataRecords = new DataRecords(entry.getValue(), data.getAttributes(),
                                                data.getClassAttribute());
      result.put(entry.getKey(), dataRecords);
    }
    return result;
  }

  private static Map<String, List<DataRecord>> getSubPartitions(DataRecords data,
                                                                SplitInfo splitInfo) {
    // getSplitPoint is only reached for a continuous split; a discrete SplitInfo would throw
    // there.
    return splitInfo.isSplitAttributeIsDiscrete() ? splitDataDiscrete(data,
                                                                      splitInfo.getBestAttributeIndex())
        : splitDataNonDiscrete(data, splitInfo.getBestAttributeIndex(), splitInfo.getSplitPoint());
  }

  private static Map<String, List<DataRecord>> splitDataNonDiscrete(DataRecords data,
                                                                    int bestAttributeIndex,
                                                                    double splitPoint) {
    Map<String, List<DataRecord>> splits = Maps.newHashMap();
    // Both keys are always present, even when empty, so a continuous split always yields the two
    // partitions NonDiscreteBranch needs.
    splits.put("0", Lists.<DataRecord>newArrayList());
    splits.put("1", Lists.<DataRecord>newArrayList());
    for (DataRecord dataRecord : data.getDataRecords()) {
      // Strictly below goes to "0". With split point 2.5, the value 2.5 goes to "1", the same rule
      // NonDiscreteBranch uses when routing a record.
      if (dataRecord.getDoubleAttributeValue(bestAttributeIndex) < splitPoint) {
        splits.get("0").add(dataRecord);
      } else {
        splits.get("1").add(dataRecord);
      }
    }
    return splits;
  }

  private static Map<String, List<DataRecord>> splitDataDiscrete(DataRecords data,
                                                                 int bestAttributeIndex) {
    // Only values that occur in the data become keys; within each list, records keep their input
    // order.
    Map<String, List<DataRecord>> splits = Maps.newHashMap();
    for (DataRecord dataRecord : data.getDataRecords()) {
      String attributeValue = dataRecord.getAttributeValues().get(bestAttributeIndex);
      if (splits.containsKey(attributeValue)) {
        splits.get(attributeValue).add(dataRecord);
      } else {
        List<DataRecord> subset = Lists.newArrayList();
        subset.add(dataRecord);
        splits.put(attributeValue, subset);
      }
    }
    return splits;
  }
}
