/*
 * Gathers the header lines that come before the first @attribute line. Each line is split at its
 * first space into a name and the rest of the line as its value; a line with no space gets an
 * empty value.
 */
package com.solmero.consia.ml.data.upgrade;

import com.google.common.collect.ImmutableList;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.util.List;

import roboguice.util.Strings;

class HeaderReader implements LineProcessor<List<Header>> {

    private final ImmutableList.Builder<Header> builder = ImmutableList.builder();

    @Override
    public boolean processLine(final String line) throws IOException {
        if (Strings.isEmpty(line)) {
            // Blank lines are skipped and reading goes on.
            return true;
        }

        String[] columns = line.split(" ", 2);

        String key = columns[0];

        // Returning false ends header parsing, and the @attribute line itself is not recorded.
        if ("@attribute".equals(key)) {
            // finished reading headers.
            return false;
        }

        if (columns.length > 1) {
            this.builder.add(new Header(key, columns[1]));
        } else {
            this.builder.add(new Header(key, ""));
        }

        return true;
    }

    @Override
    public List<Header> getResult() {
        return builder.build();
    }
}
