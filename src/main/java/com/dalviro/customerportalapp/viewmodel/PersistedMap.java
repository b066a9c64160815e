/*
 * A ViewModel that is itself a String-keyed map, so arbitrary values can be stored and survive
 * configuration changes for as long as the ViewModel store keeps it. Every Map operation is final
 * and forwards to one private HashMap. onCleared empties that map when the ViewModel is discarded.
 */
package com.dalviro.customerportalapp.viewmodel;

import androidx.lifecycle.ViewModel;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PersistedMap extends ViewModel implements Map<String, Object> {

    private final Map<String, Object> persisted;

    public PersistedMap() {
        this(0);
    }

    // The size is the HashMap's initial capacity, not a limit; the no-argument constructor passes
    // 0.
    public PersistedMap(int size) {
        persisted = new HashMap<>(size);
    }

    @Override
    public final int size() {
        return persisted.size();
    }

    @Override
    public final boolean isEmpty() {
        return persisted.isEmpty();
    }

    @Override
    public final boolean containsKey(Object key) {
        return persisted.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        return persisted.containsValue(value);
    }

    @Override
    public final Object get(Object key) {
        return persisted.get(key);
    }

    @Override
    public final Object put(String key, Object value) {
        return persisted.put(key, value);
    }

    @Override
    public final Object remove(Object key) {
        return persisted.remove(key);
    }

    @Override
    public final void putAll(@NotNull Map<? extends String, ?> from) {
        persisted.putAll(from);
    }

    @Override
    public final void clear() {
        persisted.clear();
    }

    @NotNull
    @Override
    public final Set<String> keySet() {
        // Returns the HashMap's live view, so removing a key through it also removes the key from
        // this map.
        return persisted.keySet();
    }

    @NotNull
    @Override
    public final Collection<Object> values() {
        return persisted.values();
    }

    @NotNull
    @Override
    public final Set<Entry<String, Object>> entrySet() {
        return persisted.entrySet();
    }

    @Override
    protected final void onCleared() {
        // Releases every stored value, even if a reference to this map outlives the ViewModel.
        persisted.clear();
        super.onCleared();
    }
}
