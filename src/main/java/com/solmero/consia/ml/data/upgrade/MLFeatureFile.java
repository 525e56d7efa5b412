/*
 * Loads a QFF sample file into headers, attribute definitions and data rows, lets callers add
 * attributes that each get one value, and writes the result back. The whole file is read into
 * memory once. Headers are parsed from one iterator; attributes and data are parsed from a second
 * iterator that starts again at the first line, so the attribute reader also sees the header
 * lines. addAttribute inserts new attributes before the last one and queues their values. save
 * writes the headers with the new version, an @upgrade line, the attributes and the widened rows
 * to a temp file, then moves that file over the original.
 */
package com.solmero.consia.ml.data.upgrade;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.attribute.Attribute;
import com.solmero.consia.ml.data.attribute.AttributeReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * ML Sample File which can be upgraded with new features.
 */
class MLFeatureFile {
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Values queued by addAttribute, in the order their attributes were added; save inserts them
     * into every data row.
     */
    private final ImmutableList.Builder<String> valuesBuilder = ImmutableList.builder();

    private final File sampleFile;

    private final File tempDir;

    private final List<Header> headers;

    private final List<Attribute> attributes;

    /**
     * Content of the sample file.
     */
    private final List<List<String>> data;


    private MLFeatureFile(File sampleFile, File tempDir, List<Header> headers, List<Attribute> attributes, List<List<String>> data) {
        this.sampleFile = sampleFile;
        this.tempDir = tempDir;
        this.headers = headers;
        this.attributes = attributes;
        this.data = data;
    }

    /**
     * The sample file is "<prediction type name>.qff" inside sampleDir.
     */
    public static MLFeatureFile getInstance(File sampleDir, ClassifierConstants.PredictionType predictionType, File tempDir) throws IOException {
        return MLFeatureFile.getInstance(
                new File(sampleDir, predictionType.getName() + ".qff"),
                tempDir
        );
    }

    public static MLFeatureFile getInstance(File sampleFile, File tempDir) throws IOException {
        if (!sampleFile.exists()) {
            throw new FileNotFoundException("MLSampleFile does not exist" + sampleFile.getPath());
        }

        // The platform default charset is used here and again when the file is written back.
        List<String> lines = Files.readLines(sampleFile, Charset.defaultCharset());

        List<Header> headers = readHeaders(lines.iterator());
        Iterator<String> iterator = lines.iterator();

        List<Attribute> attributes = readAttributes(iterator);

        // An empty attribute list is only logged. DataReader then accepts only zero-column lines,
        // which split never yields, so no rows are kept.
        if (attributes.size() == 0) {
            logger.d("Failed to read attributes from sample file %s", sampleFile.getPath());
        }

        // Data parsing continues on the same iterator, right after the line where attribute
        // parsing stopped.
        List<List<String>> data = readData(iterator, attributes);
        return new MLFeatureFile(sampleFile, tempDir, headers, attributes, data);
    }

    /**
     * Adds a new feature with value to the existing ml sample file.
     *
     * @param attribute new Feature attribute to add.
     * @param value     value for the new feature.
     */
    void addAttribute(Attribute attribute, String value) {
        // A name that already exists is skipped with no value queued, so the attributes and the
        // row width stay in step.
        if (getAttributeIndex(attribute.getName()) >= 0) {
            logger.d("Attribute already exists %s", attribute.getName());
        } else {
            logger.d("Add feature %s", attribute.getName());
            // Inserting at size-1 keeps the last attribute last: [a, b, class] plus x becomes [a,
            // b, x, class], and adding y then gives [a, b, x, y, class].
            attributes.add(attributes.size() - 1, attribute);
            valuesBuilder.add(value);
        }
    }

    /**
     * The new content is written in full to a temp file first and only then moved over the sample
     * file.
     */
    void save(long timestamp, int version) throws IOException {
        File newFile = writeToTempFile(sampleFile.getName(), timestamp, version);
        Files.move(newFile, sampleFile);
    }

    private static List<Header> readHeaders(Iterator<String> lines) throws IOException {
        HeaderReader processor = new HeaderReader();
        while (lines.hasNext()) {
            String line = lines.next();
            boolean cont = processor.processLine(line);
            if (!cont) {
                List<Header> header = processor.getResult();
                logger.d("Finished processing headers, found: %d", header.size());
                return header;
            }
        }
        // Reached only when no line stops header parsing, that is, when the file has no @attribute
        // line.
        return null;
    }

    private File writeToTempFile(String name, long timestamp, int version) throws IOException {
        File newFile = new File(tempDir, name + ".tmp");
        String headersString = headersToString(version);
        // For example, timestamp 1000 and version 3 give "@upgrade 1000->3".
        String upgradeString = "@upgrade " + timestamp + "->" + version + "\n";
        String attributesString = attributesToString();
        List<List<String>> dataSection = addColumnsToData(valuesBuilder.build());
        String dataString = dataToString(dataSection);

        // Attribute lines each end in a newline and the data string starts with "\n@data\n", so a
        // blank line comes before the @data marker.
        Files.write(headersString + upgradeString + attributesString + dataString, newFile, Charset.defaultCharset());
        return newFile;
    }

    private String headersToString(int version) {
        StringBuilder builder = new StringBuilder();
        boolean foundVersion = false;
        for (Header header : headers) {
            if ("@qff_version".equals(header.getName())) {
                foundVersion = true;
                builder.append("@qff_version " + version + "\n");
            } else {
                builder.append(header.toString() + "\n");
            }
        }

        if (!foundVersion) {
            builder.append("@qff_version " + version + "\n");
        }

        return builder.toString();
    }


    /**
     * Linear search by name; returns -1 for a null name or when no attribute matches.
     */
    private int getAttributeIndex(@Nullable String attributeName) {
        if (attributeName != null) {
            for (int k = 0; k < this.attributes.size(); k++) {
                if (attributeName.equals(this.attributes.get(k).getName())) {
                    return k;
                }
            }
            return -1;
        }
        return -1;
    }


    private String dataToString(List<List<String>> rows) {
        StringBuilder builder = new StringBuilder();

        builder.append("\n@data\n");
        for (List<String> columns : rows) {
            builder.append(columns.get(0));
            if (columns.size() > 1) {
                for (int k = 1; k < columns.size(); k++) {
                    builder.append("," + columns.get(k));
                }
            }
            builder.append("\n");
        }

        return builder.toString();
    }

    private String attributesToString() {
        StringBuilder builder = new StringBuilder();
        for (Attribute attribute : this.attributes) {
            builder.append("@attribute").append(" ").append(attribute.getName()).append("\t");
            if (attribute.getAllowedDiscreteValues() != null && attribute.getAllowedDiscreteValues().size() > 0) {
                builder.append("{");
                for (int k = 0; k < attribute.getAllowedDiscreteValues().size() - 1; k++) {
                    builder.append(attribute.getAllowedDiscreteValues().get(k) + ",");
                }
                builder.append(attribute.getAllowedDiscreteValues().get(attribute.getAllowedDiscreteValues().size() - 1) + "}\n");
            } else if (attribute.isDiscrete()) {
                builder.append("discrete\n");
            } else {
                builder.append("numeric\n");
            }
        }
        return builder.toString();
    }

    /**
     * Every remaining line goes to DataReader. Its accept or reject result is ignored, so a bad
     * line never ends reading early.
     */
    private static List<List<String>> readData(Iterator<String> iterator, List<Attribute> attributes) throws IOException {
        DataReader processor = new DataReader(attributes);
        while (iterator.hasNext()) {
            String line = iterator.next();
            processor.processLine(line);
        }
        return processor.getResult();
    }


    /**
     * Consumes lines until AttributeReader returns false. Running out of lines before that is
     * treated as an error.
     */
    private static List<Attribute> readAttributes(Iterator<String> iterator) throws IOException {
        AttributeReader reader = new AttributeReader();
        while (iterator.hasNext()) {
            String line = iterator.next();
            boolean cont = reader.processLine(line);
            if (!cont) {
                List<Attribute> attributes = reader.getAttributes();
                logger.d("Finished processing attributes, found: %d", attributes.size());
                return attributes;
            }
        }
        throw new RuntimeException("Problem encountered processing feature file");
    }


    private List<List<String>> addColumnsToData(final List<String> valuesToAdd) {
        // Lists.transform gives a lazy view, so each row is copied and widened only when
        // dataToString iterates it; the rows held in data stay unchanged.
        return Lists.transform(this.data, new Function<List<String>, List<String>>() {
            @Nullable
            @Override
            public List<String> apply(@Nullable List<String> row) {
                List<String> newRow = Lists.newArrayList(row);
                for (String value : valuesToAdd) {
                    // Each value goes before the row's last column, matching addAttribute: [1, 2,
                    // c] with queued values vx and vy becomes [1, 2, vx, vy, c].
                    newRow.add(newRow.size() - 1, value);
                }
                return newRow;
            }
        });
    }

}
