/*
 * Writes feature samples as comma-separated text lines appended to a model feature file, with a
 * header describing the model's attributes written first when requested. The create factories
 * build an instance and write the header only when asked; the file-based factory asks when the
 * file does not exist yet. After that, append turns each sample map into one record whose columns
 * follow the attribute definition order, so records line up with the header's attribute lines.
 * Instances hold no mutable state, and every write goes through the shared writer supplier.
 */
package com.solmero.consia.featurecapture.store;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.google.common.io.OutputSupplier;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

@Immutable
public class FeatureRecordStoreAppender {
  private static final Logger logger = LoggerFactory.getLogger();

  /**
   * Each write gets its writer from this supplier, and CharStreams.write closes it after the
   * record or header is written.
   */
  private final OutputSupplier<OutputStreamWriter> modelFeatureFileCharStreamSupplier;
  private final ModelDefinition.AttributesDefinition attributesDefinition;
  private final Joiner attributeInstanceJoiner;

  private FeatureRecordStoreAppender(
      OutputSupplier<OutputStreamWriter> modelFeatureFileCharStreamSupplier,
      ModelDefinition.AttributesDefinition attributesDefinition) {
    this.modelFeatureFileCharStreamSupplier = modelFeatureFileCharStreamSupplier;
    this.attributesDefinition = attributesDefinition;
    // Null entries, which come from attributes missing in a sample, are written as the literal
    // "no-value" instead of making the join fail.
    this.attributeInstanceJoiner = Joiner.on(',').useForNull("no-value");
  }

  public ModelDefinition.AttributesDefinition.ValuesBuilder newValuesBuilder() {
    return attributesDefinition.newValuesBuilder();
  }

  public static FeatureRecordStoreAppender create(ModelDefinition modelDefinition,
      File modelFeatureFile, Supplier<String> headerFormatter) {
    OutputSupplier<OutputStreamWriter> outputSupplier =
        Files.newWriterSupplier(modelFeatureFile, Charset.defaultCharset(), true);
    // Append mode keeps an existing file's contents, and the header is skipped for a file that
    // already exists so it is not written twice.
    return create(modelDefinition, outputSupplier, !modelFeatureFile.exists(), headerFormatter);
  }

  @VisibleForTesting
  public static FeatureRecordStoreAppender create(ModelDefinition modelDefinition,
      OutputSupplier<OutputStreamWriter> outputSupplier, boolean writeHeader,
      Supplier<String> headerFormatter) {
    FeatureRecordStoreAppender instance =
        new FeatureRecordStoreAppender(outputSupplier, modelDefinition.attributes());
    // A header write failure is only logged inside writeHeader, so the instance is still returned.
    if (writeHeader) {
      instance.writeHeader(headerFormatter);
    }
    return instance;
  }

  public boolean append(ImmutableMap<String, AttributeValue> sampleDataMap) {
    boolean writeOk = true;
    final Stopwatch sw = new Stopwatch().start();
    // Column order comes from the definition, not the map: with attributes a and b and a sample
    // holding only a, the record is a's value followed by ",no-value".
    List<AttributeValue> values = sortValuesByAttributeDefinitionOrder(sampleDataMap);
    String record = attributeInstanceJoiner.join(values).concat("\n");
    try {
      CharStreams.write(record, modelFeatureFileCharStreamSupplier);
      logger.d("Feature record written to file in %d ms", sw.elapsedMillis());
    } catch (IOException e) {
      logger.w("Problem writing to feature file", e);
      // Write failures are reported through the return value rather than thrown, so callers must
      // check it.
      writeOk = false;
    }
    return writeOk;
  }

  private List<AttributeValue> sortValuesByAttributeDefinitionOrder(
      ImmutableMap<String, AttributeValue> sampleDataMap) {
    List<AttributeValue> sortedValues = Lists.newArrayList();
    for (Map.Entry<String, Attribute> attribute : attributesDefinition.getAttributes().entrySet()) {
      // Sample keys that the definition lacks are ignored, and an attribute missing from the
      // sample adds null.
      AttributeValue attributeValue = sampleDataMap.get(attribute.getKey());
      sortedValues.add(attributeValue);
    }
    return sortedValues;
  }

  private void writeHeader(Supplier<String> headerFormatter) {
    try {
      String relationStr = headerFormatter.get();
      StringBuilder sb = new StringBuilder(relationStr);
      writeAttributes(sb);
      // The @data line ends the header, so later records follow it directly.
      CharStreams.write(sb.append("\n@data\n"), modelFeatureFileCharStreamSupplier);
    } catch (IOException e) {
      logger.e("Problem writing header to feature file", e);
    }
  }

  private void writeAttributes(StringBuilder sb) {
    for (Map.Entry<String, Attribute> attribute : attributesDefinition.getAttributes().entrySet()) {
      String attName = attribute.getKey();
      sb.append("@attribute ").append(attName).append(' ');
      Attribute att = attribute.getValue();
      if (att.isNum()) {
        sb.append("numeric");
      } else {
        sb.append("discrete");
        // A discrete attribute with no possible values gets no value list; otherwise the
        // collection's string form is appended unchanged.
        if (!att.getPossibleValues().isEmpty()) {
          sb.append(' ').append(att.getPossibleValues());
        }
      }
      sb.append("\n");
    }
  }
}
