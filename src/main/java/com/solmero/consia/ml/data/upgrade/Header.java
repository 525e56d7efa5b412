package com.solmero.consia.ml.data.upgrade;

/**
 * A header line of a feature file, such as "@relation All" or "@qff_version 10".
 */
class Header {

    private final String name;
    private final String value;

    Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value.isEmpty() ? name : name + " " + value;
    }
}
