/*
 * Reads attribute declarations from a text source line by line and builds an attribute store from
 * them. Reading stops at the first line equal to "@data" or at end of input. Of the lines read,
 * only those starting with "@attribute" produce an attribute; the others are skipped. Any failure
 * while parsing is logged with the line number and rethrown as an IOException.
 */
package com.solmero.consia.featurecapture.store.attributes.definition;

import com.google.common.collect.ImmutableList;
import com.google.common.io.CharSource;
import com.solmero.consia.featurecapture.store.attributes.Attribute;
import com.solmero.consia.featurecapture.store.attributes.AttributeStore;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;

public class AttributeDefinitionReader {
  private static final Logger logger = LoggerFactory.getLogger();
  public static AttributeStore buildAttributeStoreFromFileDefinition(final CharSource source) throws IOException{
    final LineNumberReader reader = new LineNumberReader(source.openBufferedStream());
    final ImmutableList<Attribute> attributes = parseAttributes(reader);
    reader.close();
    
    return AttributeStore.Factory.buildAttributeStore(attributes);
  }

  private static ImmutableList<Attribute> parseAttributes(final LineNumberReader reader) throws IOException {
    String line = null;
    try {
      final ImmutableList.Builder<Attribute> attributesBuilder = ImmutableList.builder();
      // The match on "@data" is exact, so a line with trailing spaces or a different case does not
      // end the header.
      while ((line = reader.readLine()) != null && !line.equals("@data")) {
        parseAttributeFromLine(attributesBuilder, line);
      }

      return attributesBuilder.build();
    } catch (final Exception e) {
      // getLineNumber counts the lines read so far, so it is the 1-based number of the line that
      // failed.
      logger.e("Problem parsing attribute from line(#%d): %s", e, reader.getLineNumber(), line);
      throw new IOException(e);
    }
  }

  private static void parseAttributeFromLine(final ImmutableList.Builder<Attribute> attributesBuilder, final String line) {
  if (line.startsWith("@attribute")) {
    final String[] parts = line.split("\\s+");
    // For "@attribute Hour numeric" the tokens are Hour and numeric; a line with fewer than three
    // tokens throws here and is wrapped by the catch above.
    attributesBuilder.add(Attribute.create(parts[1].intern(), parts[2].intern(), Collections.<String>emptySet()));
  }
}
}
