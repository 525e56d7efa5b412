/*
 * Collects the data rows of a feature file, each as an immutable list of column strings. A line is
 * kept only when its comma-separated column count equals the number of attributes; blank and
 * mismatched lines are logged and dropped. Accepted rows build up in one builder, so getResult
 * returns every row accepted so far.
 */
package com.solmero.consia.ml.data.upgrade;

import com.google.common.collect.ImmutableList;
import com.google.common.io.LineProcessor;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.attribute.Attribute;

import java.io.IOException;
import java.util.List;

import roboguice.util.Strings;

class DataReader implements LineProcessor<List<List<String>>> {

    private static final Logger logger = LoggerFactory.getLogger();

    private final ImmutableList.Builder<List<String>> data = ImmutableList.builder();

    private final List<Attribute> attributes;

    DataReader(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean processLine(String line) throws IOException {
        boolean ok = false;
        if (Strings.isEmpty(line)) {
            logger.d("Invalid line find %s", line);
        } else {
            // The -1 limit keeps trailing empty fields, so "a,b," splits into three columns rather
            // than two and is checked against the attribute count correctly.
            String[] columns = line.split(",", -1);
            if (columns.length != this.attributes.size()) {
                logger.d("Invalid line encountered %s", line);
            } else {
                this.data.add(ImmutableList.copyOf(columns));
                ok = true;
            }
        }
        // Under the Guava LineProcessor contract, false would stop the reading loop, but
        // MLFeatureFile.readData ignores the result and keeps feeding lines.
        return ok;
    }

    @Override
    public List<List<String>> getResult() {
        return this.data.build();
    }
}
