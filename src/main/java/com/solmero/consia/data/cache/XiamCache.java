/*
 * ORMLite object cache that can also list a class's cached entities.
 */
package com.solmero.consia.data.cache;

import com.j256.ormlite.dao.ObjectCache;

import java.util.Collection;

public interface XiamCache extends ObjectCache {
    <T> Collection<T> getCachedEntities(final Class<T> clazz);
}
