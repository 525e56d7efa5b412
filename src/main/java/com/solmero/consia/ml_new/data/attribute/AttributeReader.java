/*
 * Reads the header of a feature file line by line as a Guava LineProcessor. Each line is split on
 * whitespace, and a line of exactly three tokens starting with "@attribute" becomes an Attribute.
 * A line starting with "@data" stops reading. getResult then removes the class label attribute
 * from the collected list and returns it separately from the rest.
 */
package com.solmero.consia.ml_new.data.attribute;

import com.google.common.collect.Lists;
import com.google.common.io.LineProcessor;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public final class AttributeReader implements LineProcessor<AttributeResult> {

  private static final Logger logger = LoggerFactory.getLogger();

  public final static Pattern patternToSplitAttributesOn = Pattern
      .compile("\\s+");

  private int lineCount;

  private List<Attribute> attributes = Lists.newArrayList();

  @Override
  public boolean processLine(String line) throws IOException {
    // Counts every line seen, including the "@data" line; the count is used only in logging.
    lineCount++;
    // use a precompiled pattern
    String[] lineContents = patternToSplitAttributesOn.split(line);

    // Splitting an empty line yields [""], so index 0 always exists; a line with leading
    // whitespace yields "" first, so indented directives are skipped.
    if (lineContents[0].equals("@data")) {
      // we reached the start of the data section
      logger.d("Found start of data section on line number: %d", lineCount);
      return false;
    }
    // anything other than an attribute definition is skipped
    if (lineContents[0].equals("@attribute") && lineContents.length == 3) {
      Attribute currentAttribute = parseAttribute(lineContents);
      attributes.add(currentAttribute);
    }
    return true;
  }

  @Override
  public AttributeResult getResult() {
    // With no "label" attribute the index stays 0 and the first attribute becomes the class; an
    // empty list makes remove throw IndexOutOfBoundsException.
    int indexOfClassField = 0;
    for (int i = 0; i < attributes.size(); i++) {
      if (AttributeConstants.CLASS_LABEL.equals(attributes.get(i).getName())) {
        indexOfClassField = i;
        break;
      }
    }
    // Removal changes the reader's own list, so getAttributes afterwards lacks the class, and a
    // second getResult removes another attribute.
    final Attribute classAttribute = attributes.remove(indexOfClassField);
    final List<Attribute> descriptionAttributes = attributes;
    AttributeResult result = new AttributeResult(descriptionAttributes,
        classAttribute);
    logger.d("Returning result(%s) after processing %d lines", result,
        lineCount);
    return result;
  }

  public List<Attribute> getAttributes() {
    return attributes;
  }

  public static Attribute parseAttribute(String[] lineContents) {
    Attribute result = new Attribute(lineContents[1]);
    // "numeric" marks the attribute continuous and "discrete" defers its values to the data; a
    // brace list enumerates them, and any other type leaves a discrete attribute with no allowed
    // values.
    if (lineContents[2].equals("numeric")) {
      result.setDiscrete(false);
    } else if (lineContents[2].equals("discrete")) {
      result.setNeedToParseDiscreteValsFromData(true);
    } else if (lineContents[2].contains("{")) {
      // Drops the first and last characters, assuming braces, so "{yes,no}" yields "yes" and "no".
      String[] split = lineContents[2].substring(1, lineContents[2].length()
          - 1).split(",");
      for (int i = 0; i < split.length; i++) {
        // pool the strings here as the same string instances may be
        // found in
        // other attributes allowed discrete values
        String allowedDiscreteValue = split[i].trim().intern();
        result.getAllowedDiscreteValues().add(allowedDiscreteValue);
      }
    }
    return result;
  }

}
