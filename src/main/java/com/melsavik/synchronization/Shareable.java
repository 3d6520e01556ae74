/*
 * Contract for entities that can be turned into a field map for sharing, refreshed from another
 * entity of the same type, and identified by id.
 */
package com.melsavik.synchronization;

import com.melsavik.model.AdditioEntity;
import com.google.gson.Gson;

import java.util.Map;

public interface Shareable<T extends AdditioEntity<T>> {
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> includedFields);

    public void updateFieldsFromEntity(T fromEntity);

    public Long getId();
}
