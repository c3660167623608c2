/*
 * Stores archetypes keyed by their id in a concurrent map. Registering keeps the first archetype
 * given for an id. Unregistering and lookup go straight to the map, and ids() returns a snapshot
 * of the keys.
 */
package top.teltavel.allincore.server.ve;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.archetype.VeArchetype;
import top.teltavel.allincore.api.server.ve.archetype.VeArchetypeRegistry;

/**
 * 按 id 存放蓝图的注册表。id 已占用时 {@link #register} 返回 false，不覆盖。
 *
 * <p>线程安全：基于 {@link ConcurrentHashMap}，外部插件可在任意线程注册。
 */
public final class SimpleVeArchetypeRegistry implements VeArchetypeRegistry {

    private final Map<String, VeArchetype> archetypes = new ConcurrentHashMap<>();

    @Override
    public boolean register(@NotNull VeArchetype archetype) {
        // putIfAbsent returns the value already stored under the id. So a second archetype with a
        // taken id is rejected with false, and the first one stays registered.
        return archetypes.putIfAbsent(archetype.id(), archetype) == null;
    }

    @Override
    public boolean unregister(@NotNull String id) {
        return archetypes.remove(id) != null;
    }

    @Override
    public @Nullable VeArchetype get(@NotNull String id) {
        return archetypes.get(id);
    }

    /** @return 已注册 id 的只读副本 */
    @Override
    public @NotNull Set<String> ids() {
        // Set.copyOf takes the keys as they are at call time. Later registrations or removals
        // don't show up in the returned set, and callers can't modify it.
        return Set.copyOf(archetypes.keySet());
    }
}
