package com.solmero.consia.data.blacklist;

import com.solmero.consia.server.common.EventType;

/**
 * Cache key for blacklist lists. Two keys are equal when category and applyOnCapture both match,
 * and null matches only null. Both fields are set only in the constructor.
 */
public class EventBlacklistCacheKey {

    private EventType category;
    private Boolean applyOnCapture;

    public EventBlacklistCacheKey(EventType category, Boolean applyOnCapture) {
        this.category = category;
        this.applyOnCapture = applyOnCapture;
    }

    public EventType getCategory() {
        return category;
    }

    public Boolean isApplyOnCapture() {
        return applyOnCapture;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0. For example, applyOnCapture null and category null give 31 * (31 *
        // 1 + 0) + 0 = 961.
        result = prime * result + ((applyOnCapture == null) ? 0 : applyOnCapture.hashCode());
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EventBlacklistCacheKey other = (EventBlacklistCacheKey) obj;
        if (applyOnCapture == null) {
            if (other.applyOnCapture != null)
                return false;
        } else if (!applyOnCapture.equals(other.applyOnCapture))
            return false;
        if (category != other.category)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "EventBlacklistCacheKey [category=" + category + ", applyOnCapture=" + applyOnCapture + "]";
    }

}
