/*
 * Gives typed reads of named string properties, resolved through a subclass's findById and cached
 * per name. getValue checks a Guava cache; on a miss getDaoValue uses the stored value, or falls
 * back to the classpath defaults when the stored value is absent or empty. Absence is cached as
 * Optional.absent, so repeated misses do not reach the store. The typed getters parse that string
 * and return -1 or false when it is empty. The cache has no expiry, so subclasses must call
 * invalidateCache after every write.
 */
package com.solmero.consia.data.jpa;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PropertyEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractPropertyDao implements PropertyDao {

    private static final String DEFAULT_PROPERTIES = "/defaults.properties";

    /**
     * Loaded once when the class is initialized; an IOException while loading surfaces as a
     * RuntimeException and fails class initialization.
     */
    private static final ImmutableMap<String, String> defaultProperties = loadDefaultsFromClasspath();

    private final Cache<String, Optional<String>> propertiesCache;

    public AbstractPropertyDao() {
        // No size bound or expiry, so entries live until invalidateCache or clearCache removes
        // them.
        this.propertiesCache = CacheBuilder.newBuilder().build();
    }

    public String getStringValue(String name) throws PersistenceException {
        String val = getValue(name);
        // An empty value is reported as null; any other value is returned as its interned, pooled
        // instance.
        return (val != null && val.length() > 0) ? val.intern() : null;
    }

    public Long getLongValue(String name) throws NumberFormatException, PersistenceException {
        String val = getValue(name);
        if (!Strings.isNullOrEmpty(val)) {
            // Parsing through Double accepts decimals and truncates toward zero, so "12.7" gives
            // 12; non-numeric text throws NumberFormatException. A missing value gives -1, which
            // cannot be told apart from a stored -1.
            Double dval = Double.valueOf(val);
            return dval.longValue();
        }
        return Long.valueOf(-1);
    }

    public int getIntValue(String name) throws NumberFormatException, PersistenceException {
        String val = getValue(name);
        if (!Strings.isNullOrEmpty(val)) {
            return Double.valueOf(val).intValue();
        }
        return -1;
    }

    public double getDoubleValue(String name) throws NumberFormatException, PersistenceException {
        String val = getValue(name);
        return (val != null && val.length() > 0) ? Double.parseDouble(val) : -1;
    }

    public float getFloatValue(String name) throws NumberFormatException, PersistenceException {
        String val = getValue(name);
        return (val != null && val.length() > 0) ? Float.parseFloat(val) : -1;
    }

    public Boolean getBooleanValue(String name) throws PersistenceException {
        String value = getValue(name);
        // The value is trimmed and only "true", in any case, gives true; a missing or empty value
        // gives false.
        return (value != null && value.length() > 0) ? Boolean.parseBoolean(value.trim()) : false;
    }

    public <T extends Enum<T>> T getEnumValue(Class<T> enumClass, String name, T defaultValue) throws PersistenceException {
        String value = getValue(name);
        try {
            if (value != null && value.length() > 0) {
                // The value is upper-cased to match constant names, so "low" finds LOW; an unknown
                // name is logged and the given default is returned.
                defaultValue = Enum.valueOf(enumClass, value.trim().toUpperCase());
            }
        } catch(IllegalArgumentException ex) {
            System.out.println("AbstractPropertyDao/getEnumValue, invalid value for " + name);
        }
        return defaultValue;
    }

    public void dump(OutputStream os) throws IOException, PersistenceException {
        Properties properties = new Properties();
        for (PropertyEntity stat : this.get()) {
            // Null values are skipped because Properties cannot hold null.
            if (stat.getValue() != null) {
                properties.setProperty(stat.getName(), stat.getValue());
            }
        }
        properties.store(os, "Properties saved at: " + new Date());
    }

    public void clearCache() {
        this.propertiesCache.invalidateAll();
    }

    public void dumpLocal(OutputStream os) throws IOException, PersistenceException {
        Properties properties = new Properties();
        for (PropertyEntity stat : this.get()) {
            // Writes the user-set values rather than the effective ones.
            if (stat.getUserValue() != null) {
                properties.setProperty(stat.getName(), stat.getUserValue());
            }
        }
        properties.store(os, "Properties saved at: " + new Date());
    }
    
    protected void invalidateCache(String name) {
        this.propertiesCache.invalidate(name);
    }

    protected void invalidateCache(List<String> names) {
        this.propertiesCache.invalidateAll(names);
    }
    protected ImmutableMap<String, String> getDefaultProperties() {
        return defaultProperties;
    }

    public String getValue(final String name) throws PersistenceException {
        String val = null;
        try {
            // The value is wrapped in Optional because a Guava cache cannot store null, which lets
            // a missing property be cached too.
            val = this.propertiesCache.get(name, new Callable<Optional<String>>() {
                @Override
                public Optional<String> call() throws Exception {
                    return getDaoValue(name);
                }
            }).orNull();
        } catch (ExecutionException e) {
            System.out.println("AbstractPropertyDao/getValue() error for name " + name);
            // Reached when getDaoValue throws a checked exception; the default is returned
            // directly and nothing is cached, so the next call retries the store.
            val = defaultProperties.get(name);
        }
        return val;
    }

    private Optional<String> getDaoValue(String name) throws PersistenceException {
        PropertyEntity ps = this.findById(name);

        // A stored empty string counts as unset and falls through to the default.
        if (ps != null && !Strings.isNullOrEmpty(ps.getValue())) {
            return Optional.of(ps.getValue());
        }

        return Optional.fromNullable(defaultProperties.get(name));
    }

    private static ImmutableMap<String, String> loadDefaultsFromClasspath() {
        InputStream in = getResourceStream();
        if (in == null) {
            // Without any properties resource, every lookup that misses the store resolves to
            // null.
            return ImmutableMap.of();
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            return Maps.fromProperties(properties);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    public static ImmutableMap<String, String> defaultProperties() {
        return defaultProperties;
    }

    private static InputStream getResourceStream() {
        InputStream in = AbstractPropertyDao.class.getResourceAsStream(DEFAULT_PROPERTIES);
        if (in == null) {
            System.out.println("Found no defaults.properties in classpath; use test-defaults.properties");
            in = AbstractPropertyDao.class.getResourceAsStream("/test-defaults.properties"); // Resource only available when testing
        } else {
            System.out.println("Found defaults.properties in classpath");
        }
        return in;
    }
}
