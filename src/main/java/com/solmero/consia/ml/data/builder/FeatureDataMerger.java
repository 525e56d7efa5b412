package com.solmero.consia.ml.data.builder;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.FeatureFileLoader;
import com.solmero.consia.ml.data.attribute.Attribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Merges negative samples into positive feature records to form one training set. Attribute values
 * 0 and 1 are read as start and end times in milliseconds.
 */
public class FeatureDataMerger {
  private final PropertyManager pp;

  private static final Logger logger = LoggerFactory.getLogger();
  private final boolean convertNegSamplesToPos;

  /**
   * Boxed value used in name lookup maps, where only the presence of a key matters.
   */
  private final static Integer ONE = 1;

  @Inject
  public FeatureDataMerger(PropertyManager pp) {
    this.pp = pp;
    // Read once at construction; later property changes are not seen.
    convertNegSamplesToPos = pp.getBooleanProperty("PREDICT_ML_MERGE_NEG_TO_POS_FEATURES");
  }

  /**
   * Loads the records from the features file and merges the negative records
   * into them.
   */
  public DataRecords getDataViaMerge(File featuresFile,
      DataRecords negativesRecords, boolean addPositiveFeature,
      boolean removeDateAttributes, long timestamp) {
    return getDataViaMerge(FeatureFileLoader.loadFeaturesFile(featuresFile, pp, timestamp), negativesRecords,
        addPositiveFeature, removeDateAttributes);
  }

  /**
   * Merges the negative records into the initial records. Attributes of the
   * negative records that the initial records lack are removed from a copy,
   * and the allowed discrete values of both are merged.
   */
  public DataRecords getDataViaMerge(DataRecords initialRecords, DataRecords negativeRecords,
      boolean addPositiveFeature, boolean removeDateAttributes) {
    Stopwatch swMerge = new Stopwatch().start();

    List<Attribute> initialAttr = initialRecords.getAttributes();
    List<Attribute> negativeAttr = negativeRecords.getAttributes();

    // The initial records are modified in place and returned, not copied.
    DataRecords out = initialRecords;

    // Negative records are copied only when they carry attributes the initial records lack;
    // otherwise they are appended as they are.
    List<Integer> attsToRemove = getAttsToRemove(initialAttr, negativeAttr);
    if (attsToRemove.isEmpty()) {
      logger.d("MLFeatureUtils: No need to make defensive copy");
    } else {
      // filter out unnecessary attributes in the negative samples.
      negativeRecords = filterAttributes(negativeRecords, attsToRemove);
    }

    /*
     * Add the allowed discrete values of the negative samples' attributes that
     * the initial records don't know yet.
     */
    mergeValues(out, negativeRecords.getAttributes());
    // getNegativeRecords is evaluated first and may already append converted positives to out.
    // mergeDistinctClasses then appends the remaining negatives.
    mergeDistinctClasses(out, addPositiveFeature, getNegativeRecords(out, negativeRecords.getDataRecords()),
        negativeRecords.getDistinctClasses());
    // Sorted again because negatives and converted positives were appended at the end.
    DataRecords.sortByDate(out.getDataRecords());
    if (removeDateAttributes) {
      removeDates(out);
    }

    logger.d("MLFeatureUtils: predict: getDataViaMerge: took: %d",
        swMerge.elapsed(TimeUnit.MILLISECONDS));

    return out;
  }

  /**
   * Copies the records with copied attributes and fresh value lists.
   */
  static DataRecords shallowCopy(DataRecords dataRecords) {
    List<Attribute> attributes = Lists.newArrayList();
    for (Attribute attribute : dataRecords.getAttributes()) {
      attributes.add(Attribute.shallowCopy(attribute));
    }

    List<DataRecord> records = Lists.newArrayList();
    for (DataRecord record : dataRecords.getDataRecords()) {
      DataRecord newRecord = shallowCopy(record);
      newRecord.setAttributes(attributes);
      records.add(newRecord);
    }

    Attribute classAttribute = Attribute.shallowCopy(dataRecords.getClassAttribute());
    return new DataRecords(records, attributes, classAttribute);
  }

  /**
   * Copies the record's values and class label.
   */
  static DataRecord shallowCopy(DataRecord dataRecord) {
    DataRecord newDataRecord = new DataRecord();
    newDataRecord.setAttributeValues(new ArrayList<String>(dataRecord.getAttributeValues()));
    newDataRecord.setClassLabel(dataRecord.getClassLabel());
    return newDataRecord;
  }

  /**
   * Maps each attribute name to ONE. A null list gives an empty immutable map.
   */
  private static Map<String, Integer> getAttributeListAsMap(List<Attribute> attrs) {
    Map<String, Integer> s;
    if (attrs == null) {
      s = Collections.emptyMap();
    } else {
      s = Maps.newHashMap();
      for (Attribute att : attrs) {
        String name = att.getName();
        s.put(name, ONE);
      }
    }
    return s;
  }

  /**
   * Remove all dates (modify data in place)
   */
  private static void removeDates(DataRecords out) {
    out.removeAttribute("starttime");
    out.removeAttribute("endtime");
    out.removeAttribute("tz_offset");
  }

  /**
   * Merge all the discrete values from all possible classes.
   */
  private static void mergeDistinctClasses(DataRecords initialRecords, boolean addPositiveFeature,
      DataRecords filteredNegativeRecords, List<String> negativeDistinctClasses) {

    {
      // The union of both label sets is deduplicated through a HashSet, so label order is not
      // kept.
      ArrayList<String> distinctClasses = Lists.newArrayList(
          Sets.newHashSet(Iterables.concat(initialRecords.getDistinctClasses(), negativeDistinctClasses)));

      initialRecords.getClassAttribute().setAllowedDiscreteValues(distinctClasses);
      // Must run before the negatives are appended below, because it computes gaps among the
      // current records only.
      if (addPositiveFeature) {
        addLastPositveFeature(initialRecords, filteredNegativeRecords);
      }

      initialRecords.getDataRecords().addAll(filteredNegativeRecords.getDataRecords());
    }
  }

  /**
   * Adds mins_since_last_positive to every record: the gap from the previous record's end to this
   * record's start. Expects at least one record, since record 0 is always given "0".
   */
  private static void addLastPositveFeature(DataRecords records, DataRecords negativeRecords) {
    logger.d("MLFeatureUtils: getDataViaMerge: adding positive features");
    /*
     * Add an attribute ('mins_since_last_positive') holding the minutes since
     * the previous positive record.
     */
    Attribute att = new Attribute("mins_since_last_positive");
    att.setDiscrete(false);
    records.getAttributes().add(att);

    int dr = records.getNumRecords();
    List<DataRecord> drList = records.getDataRecords();
    DataRecords.sortByDate(drList);

    // go to 1 as the 0'th record is handled below
    for (int i = dr - 1; i > 0; i--) {
      DataRecord d1 = drList.get(i);
      DataRecord d0 = drList.get(i - 1);
      // difference between this start time and the previous end time
      long t1 = d1.getDoubleAttributeValue(0).longValue();
      long t0 = d0.getDoubleAttributeValue(1).longValue();
      // Milliseconds to whole minutes, truncated. For example 179999 ms gives 2, and start 600000
      // after end 480000 gives 2.
      int delta = (int) ((t1 - t0) / (1000.0 * 60.0));// in mins
      // Overlapping records (start before the previous end) get 0.
      if (delta < 0) {
        delta = 0;
      }

      d1.getAttributeValues().add(Integer.toString(delta));
    }
    // 0'th record all difference is 0
    drList.get(0).getAttributeValues().add("0");

    // now for negatives
    for (int i = negativeRecords.getNumRecords() - 1; i >= 0; i--) {
      dealWithNegativeSamples(records, negativeRecords, att, i);
    }
  }

  /**
   * Adds the minutes since the last positive record ending before the i'th
   * negative record to that negative record.
   */
  private static void dealWithNegativeSamples(DataRecords mergedRecords,
      DataRecords filteredNegativeRecords, Attribute att, int i) {
    DataRecord d1 = filteredNegativeRecords.getDataRecords().get(i);

    long t1 = d1.getDoubleAttributeValue(0).longValue();

    int mins = -1;
    // test against each allData record, find one with a prior END time
    for (int j = mergedRecords.getNumRecords() - 1; j >= 0; j--) {
      DataRecord d0 = mergedRecords.getDataRecords().get(j);
      long t0 = d0.getDoubleAttributeValue(1).longValue();

      if (t0 < t1) {
        int delta = (int) ((t1 - t0) / (1000.0 * 60.0));// in mins
        mins = delta;
        break;
      }
    }
    if (mins < -1) {
      mins = 0;
    }

    // Negatives can share one attribute list, so the attribute is added only once.
    if (!d1.getAttributes().contains(att)) {
      d1.getAttributes().add(att);
    }
    d1.getAttributeValues().add(Integer.toString(mins));
  }

  /**
   * Merge all the discrete values for all attributes and their permissible
   * values.
   */
  private static void mergeValues(DataRecords records, List<Attribute> mergeInAttributes) {
    Map<String, Attribute> mergeInByName = Maps.newHashMap();
    for (Attribute a : mergeInAttributes) {
      mergeInByName.put(a.getName(), a);
    }
    for (int i = 0; i < records.getNumAttributes(); i++) {
      Attribute targetAtt = records.getAttributes().get(i);
      Attribute mergedAtt = mergeInByName.get(targetAtt.getName());
      if (mergedAtt == null) {
        continue;
      }

      if (targetAtt.isNeedToParseDiscreteValsFromData() ||
          mergedAtt.isNeedToParseDiscreteValsFromData()) {
        Map<String, Integer> attValsToCheckAgainst = getAttributeValuesAsMap(targetAtt);
        for (String v : mergedAtt.getAllowedDiscreteValues()) {
          if (attValsToCheckAgainst.get(v) == null) {
            // Add the discrete values that we haven't seen before
            targetAtt.getAllowedDiscreteValues().add(v);
          }
        }
      }
    }
  }

  private static Map<String, Integer> getAttributeValuesAsMap(Attribute targetAtt) {
    Map<String, Integer> attValsToCheckAgainst = Maps.newHashMap();
    for (String vs : targetAtt.getAllowedDiscreteValues()) {
      attValsToCheckAgainst.put(vs, ONE);
    }
    return attValsToCheckAgainst;
  }

  /**
   * Use attrsToRemove to figure out which attributes need to be removed
   * from a copy of copyFrom.
   */
  private static DataRecords filterAttributes(DataRecords copyFrom, List<Integer> attrsToRemove) {
    Stopwatch swCopy = new Stopwatch().start();
    logger.d(
        "MLFeatureUtils: Need to make defensive copy of allData as we need to remove attributes: %s",
        attrsToRemove);
    DataRecords out = shallowCopy(copyFrom);
    logger.d("MLFeatureUtils: predict: getDataViaMerge: deepCopy: took: %dms",
        swCopy.elapsed(TimeUnit.MILLISECONDS));

    /*
     * As we remove attributes, the index moves.
     */
    for (int ia = 0; ia < attrsToRemove.size(); ia++) {
      // Indices arrive in ascending order, and each removal shifts later ones left by one. For
      // example, [2, 5] removes index 2 and then index 4.
      out.removeAttribute(attrsToRemove.get(ia) - ia);
    }
    return out;
  }

  /**
   * Returns, in ascending order, the indices into negativeAttr of the attributes whose names the
   * initial records lack. filterAttributes depends on that order.
   */
  private static List<Integer> getAttsToRemove(List<Attribute> initialAttr,
      List<Attribute> negativeAttr) {
    Map<String, Integer> setInitial = getAttributeListAsMap(initialAttr);

    List<Integer> attsToRemove = Lists.newArrayList();

    for (int i = 0; i < negativeAttr.size(); i++) {
      Attribute att = negativeAttr.get(i);

      // Does this attribute exist in the initial records?
      if (setInitial.get(att.getName()) == null) {
        attsToRemove.add(i);
      }
    }

    return attsToRemove;
  }

  /**
   * Splits negatives by overlap with the positive records. Overlapping negatives are dropped, or,
   * if convertNegSamplesToPos is set, copies labelled "yes" are added to the records. The rest are
   * returned. The window only moves forward, so both lists are expected in time order. With no
   * positive records, every negative is dropped.
   */
  private DataRecords getNegativeRecords(DataRecords records, List<DataRecord> negativeList) {

    DataRecords outputNegativeRecords = new DataRecords();
    DataRecords extraPositiveRecords = new DataRecords(new ArrayList<DataRecord>(),
        new ArrayList<Attribute>(), null);
    List<DataRecord> drList = extraPositiveRecords.getDataRecords();
    List<DataRecord> positiveRecords = records.getDataRecords();
    List<DataRecord> finalNegatives = outputNegativeRecords.getDataRecords();
    int numPos = positiveRecords.size();
    int lastRecordIndex = numPos - 1;
    int numNegatives = negativeList.size();

    /*
     * If app data, skip the negatives that start before the first positive
     * record.
     */
    int negPosPtr = 0;

    // For app data, negatives starting before the first positive record's start are skipped.
    if (records.isAppData() && numNegatives > 0) {
      // Our first record is the earliest that we will see for this dataset
      DataRecord drInit = positiveRecords.get(0);
      long currTime = drInit.getDoubleAttributeValue(0).longValue();
      DataRecord nextNegative = negativeList.get(negPosPtr);
      long nextTime = nextNegative.getDoubleAttributeValue(0).longValue();

      // The pre-increment stops at the first negative that is not earlier, or at numNegatives when
      // all of them are earlier.
      while (nextTime < currTime && ++negPosPtr < numNegatives) {
        nextNegative = negativeList.get(negPosPtr);
        nextTime = nextNegative.getDoubleAttributeValue(0).longValue();
      }
    }

    int currRecord = 0;
    while (negPosPtr < numNegatives) {
      DataRecord nextPredict = negativeList.get(negPosPtr++);
      if (currRecord < numPos) {
        long beginQueryTime = nextPredict.getDoubleAttributeValue(0).longValue();
        long endQueryTime = nextPredict.getDoubleAttributeValue(1).longValue();

        // Move the window forward as time moves forward
        DataRecord currWin = positiveRecords.get(currRecord);
        long beginWindow = currWin.getDoubleAttributeValue(0).longValue();
        long endWindow = currWin.getDoubleAttributeValue(1).longValue();
        // Advances while the negative starts after the window ends, stopping at the last positive
        // so the index stays in range.
        while ((beginQueryTime > endWindow) && (currRecord < lastRecordIndex)) {
          currRecord++;
          currWin = positiveRecords.get(currRecord);
          beginWindow = currWin.getDoubleAttributeValue(0).longValue();
          endWindow = currWin.getDoubleAttributeValue(1).longValue();
        }

        // Overlap means the start falls inside, the end falls inside, or the negative covers the
        // window. For example, window 100-200 and negative 50-250 match the third test.
        if ((beginQueryTime >= beginWindow && beginQueryTime <= endWindow)
            || (endQueryTime >= beginWindow && endQueryTime <= endWindow)
            || (beginQueryTime <= beginWindow && endQueryTime >= endWindow)) {
          if (convertNegSamplesToPos) {
            // a negative overlapping a positive record becomes a positive sample
            DataRecord clone = shallowCopy(nextPredict);
            clone.setClassLabel("yes");
            drList.add(clone);
          }
        } else {
          finalNegatives.add(nextPredict);
        }
      }
    }

    // Converted copies go in before the positive-gap attribute is added, so they also get
    // mins_since_last_positive.
    records.getDataRecords().addAll(drList);

    return outputNegativeRecords;
  }
}
