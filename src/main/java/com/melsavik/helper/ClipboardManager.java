/*
 * Keeps a single Serializable item in memory as a one-slot clipboard. copyItem stores the
 * reference and pasteItem returns that same reference. cloneItem returns a deep copy made through
 * serialization, and hasClipboard reports whether a slot is filled, optionally checking its type.
 */
package com.melsavik.helper;

import com.google.common.base.Function;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

public class ClipboardManager {
    
    protected Serializable mItem;

    /**
     * Returns false when the slot is empty, without calling the validator. The cast to T is
     * unchecked, so the validator sees whatever object is stored.
     */
    public <T extends Serializable> Boolean hasClipboard(Function<T, Boolean> typeValidator) {
        boolean result = mItem != null;
        if (result && typeValidator != null) {
            result = typeValidator.apply((T) mItem);
        }
        return result;
    }
    
    public <T extends Serializable> void copyItem(T item) {
        mItem = item;
    }

    /**
     * The cast is unchecked; a mismatch with the caller's expected type fails only where the
     * result is assigned or used.
     */
    public <T extends Serializable> T pasteItem() {
        return (T) mItem;
    }

    public void clearItem() {
        // Force clipboard item to be null
        mItem = null;
    }

    /**
     * SerializationUtils.clone returns null for null, so an empty slot yields null.
     */
    public <T extends Serializable> T cloneItem() {
        // Deep cloning of shared object.
        // Only suppported on Serializable objects.
        return (T) SerializationUtils.clone(mItem);
    }

    /**
     * Helper class to perform basic type checks between clipboard item and specific Type
     */
    public static class TypeValidator<T extends Serializable> implements Function<Serializable, Boolean> {
        private final Class<T> type;
        public TypeValidator(Class<T> clazz) {
            this.type = clazz;
        }
        /**
         * True when the item's class is the configured type or a subtype; a null item gives false.
         */
        public Boolean apply(Serializable item) {
            Boolean valid = false;
            if (item != null) {
                try {
                    valid = type.isAssignableFrom(item.getClass());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return valid;
        }

        /**
         * Equality is by identity, so two validators for the same class are not equal.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }
}
