/*
 * Runs the virtual-entity API over a spawn-ordered map of live ManagedVirtualEntity instances.
 * Spawning wraps a spec, or first expands a registered archetype id into a spec plus collider and
 * hp settings. Throwing spawns at the shooter's eye and launches along the look direction. tick
 * and despawnAll iterate a copy of the map, because entities call forget to remove themselves when
 * they despawn. Queries, damage, effects and knockback on real entities are passed to the
 * platform.
 */
package top.teltavel.allincore.server.ve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.archetype.VeArchetype;
import top.teltavel.allincore.api.server.ve.archetype.VeArchetypeRegistry;
import top.teltavel.allincore.api.server.ve.facade.ColliderMode;
import top.teltavel.allincore.api.server.ve.facade.PotionEffectSpec;
import top.teltavel.allincore.api.server.ve.facade.RealEntityRef;
import top.teltavel.allincore.api.server.ve.facade.SpawnOptions;
import top.teltavel.allincore.api.server.ve.facade.ThrowOptions;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApi;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;
import top.teltavel.allincore.platform.server.api.ServerPlatform;
import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * VE 运行时：持有全部虚拟实体，{@link #tick()} 每服务器 tick 推进一次。
 *
 * <p>线程：所有调用都应在服务器主线程上发生。
 */
public final class VirtualEntityManager implements VirtualEntityApi {

    private final ServerPlatform platform;
    private final VeArchetypeRegistry archetypes;
    /** 存活的 VE，按生成顺序。 */
    private final Map<UUID, ManagedVirtualEntity> entities = new LinkedHashMap<>();
    /**
     * -1.0 marks "never measured": lastTickMillis reports it until the first tick completes.
     */
    private double lastTickMillis = -1.0;

    public VirtualEntityManager(@NotNull ServerPlatform platform, @NotNull VeArchetypeRegistry archetypes) {
        this.platform = platform;
        this.archetypes = archetypes;
    }

    /**
     * Package-private, so only code in this package can reach the platform through the manager.
     */
    @NotNull ServerPlatform platform() {
        return platform;
    }

    @Override
    public @NotNull VirtualEntityHandle spawn(@NotNull VirtualEntitySpec spec) {
        return spawn(spec, false);
    }

    /**
     * Only the archetype path passes ragdoll as true; the public spec overload always passes
     * false.
     */
    private @NotNull ManagedVirtualEntity spawn(@NotNull VirtualEntitySpec spec, boolean ragdoll) {
        ManagedVirtualEntity ve = new ManagedVirtualEntity(this, UUID.randomUUID(), spec, ragdoll);
        // The entity is keyed by its own id, and LinkedHashMap keeps spawn order for byTag, nearby
        // and live.
        entities.put(ve.id(), ve);
        return ve;
    }

    /** modelId 是已注册蓝图的 id 时按蓝图装配，否则当作纯模型 id。 */
    @Override
    public @NotNull VirtualEntityHandle spawn(@NotNull String modelId, @NotNull SpawnOptions opts) {
        return spawnFromId(modelId, opts.worldKey(), opts.x(), opts.y(), opts.z(), null);
    }

    /**
     * owner is null when called from spawn(String, SpawnOptions) and the shooter's UUID when
     * called from throwFrom. An unregistered id becomes a bare spec with only model, position and
     * owner set.
     */
    private @NotNull ManagedVirtualEntity spawnFromId(@NotNull String id, @NotNull String worldKey,
                                                     double x, double y, double z, @Nullable UUID owner) {
        VeArchetype archetype = archetypes.get(id);
        if (archetype == null) {
            return spawn(VirtualEntitySpec.builder(id, worldKey).position(x, y, z).owner(owner).build(), false);
        }
        VirtualEntitySpec.Builder b = VirtualEntitySpec.builder(archetype.modelId(), worldKey)
                .position(x, y, z)
                .scale(archetype.scale())
                .lifetimeTicks(archetype.lifetimeTicks())
                .owner(owner);
        archetype.tags().forEach(b::addTag);
        if (archetype.hasInitialAnim()) {
            b.initialPersistentAnim(archetype.animLayer(), archetype.animId());
        }
        // The collider box and hp are applied to the entity after it is created and registered.
        ManagedVirtualEntity ve = spawn(b.build(), archetype.ragdollEnabled());
        if (archetype.hasCollider()) {
            ve.setBox(archetype.colliderOffset(), archetype.colliderHalfExtent());
        }
        // A null hp leaves the entity with its default collider mode. A non-null hp is clamped
        // into int range, so Hp128.of(Long.MAX_VALUE) becomes Integer.MAX_VALUE, and the entity
        // becomes DAMAGEABLE so damage() affects it.
        if (archetype.hp() != null) {
            ve.setHp(archetype.hp().toIntSaturated());
            ve.setMode(ColliderMode.DAMAGEABLE);
        }
        return ve;
    }

    @Override
    public @Nullable VirtualEntityHandle get(@NotNull UUID id) {
        return entities.get(id);
    }

    @Override
    public @NotNull Collection<VirtualEntityHandle> byTag(@NotNull String tag) {
        // A fresh list in spawn order, empty when no entity has the tag.
        List<VirtualEntityHandle> result = new ArrayList<>();
        for (ManagedVirtualEntity ve : entities.values()) {
            if (ve.hasTag(tag)) {
                result.add(ve);
            }
        }
        return result;
    }

    @Override
    public void despawn(@NotNull UUID id) {
        // Unknown or already-removed ids are ignored without error.
        ManagedVirtualEntity ve = entities.get(id);
        if (ve != null) {
            ve.despawn(ManagedVirtualEntity.REASON_DESPAWN);
        }
    }

    @Override
    public void despawnByTag(@NotNull String tag) {
        // byTag builds a separate list, so the loop is unaffected if despawning removes entities
        // from the map.
        for (VirtualEntityHandle ve : byTag(tag)) {
            ve.despawn();
        }
    }

    /** despawn 之后由实体调用：从存活表中移除。 */
    void forget(@NotNull UUID id) {
        entities.remove(id);
    }

    /** 以 {@code reason} 销毁全部 VE。 */
    void despawnAll(@NotNull String reason) {
        for (ManagedVirtualEntity ve : live()) {
            ve.despawn(reason);
        }
    }

    @Override
    public @NotNull VirtualEntityHandle throwFrom(@NotNull String projectileModelId, @NotNull ServerPlayer shooter,
                                                  @NotNull ThrowOptions opts) {
        // The position array is read as x, y, z. The shooter's UUID becomes the projectile's
        // owner, which keeps the projectile from hitting its own thrower.
        double[] eye = shooter.eyePosition();
        ManagedVirtualEntity ve = spawnFromId(projectileModelId, shooter.world(), eye[0], eye[1], eye[2],
                shooter.uuid());
        ve.launch(shooter.lookDirection(), opts);
        return ve;
    }

    @Override
    public @NotNull Collection<VirtualEntityHandle> nearby(@NotNull String worldKey, double x, double y, double z,
                                                           double radius) {
        List<VirtualEntityHandle> result = new ArrayList<>();
        for (ManagedVirtualEntity ve : entities.values()) {
            // Entities in other worlds are skipped, and an entity exactly at radius is included.
            if (ve.worldKey().equals(worldKey) && ve.distanceTo(x, y, z) <= radius) {
                result.add(ve);
            }
        }
        return result;
    }

    @Override
    public void damage(@NotNull UUID id, int amount, @Nullable UUID source) {
        ManagedVirtualEntity ve = entities.get(id);
        if (ve != null) {
            ve.takeDamage(amount, source);
        }
    }

    @Override
    public void applyRotation(@NotNull UUID id, float yaw, float pitch) {
        ManagedVirtualEntity ve = entities.get(id);
        if (ve != null) {
            ve.rotate(yaw, pitch);
        }
    }

    /** 推进全部 VE 一 tick，并记下耗时。 */
    public void tick() {
        // nanoTime is used only as an interval. Dividing the difference by 1,000,000.0 gives
        // milliseconds with fractions, so 2,500,000 ns becomes 2.5.
        long start = System.nanoTime();
        for (ManagedVirtualEntity ve : live()) {
            // The snapshot may still hold an entity that an earlier entity despawned during this
            // same tick, so dead ones are skipped.
            if (ve.isAlive()) {
                ve.tick();
            }
        }
        lastTickMillis = (System.nanoTime() - start) / 1_000_000.0;
    }

    /** 存活 VE 的快照（供碰撞检测遍历）。 */
    @NotNull List<ManagedVirtualEntity> live() {
        // A copy lets callers despawn entities while iterating without changing the list they loop
        // over.
        return new ArrayList<>(entities.values());
    }

    @Override
    public double lastTickMillis() {
        return lastTickMillis;
    }

    /** 世界内距 (x, y, z) 不超过 radius 且满足 filter 的真实实体，新的可变列表。 */
    @NotNull List<RealEntityRef> realNearby(@NotNull String worldKey, double x, double y, double z, double radius,
                                            @NotNull Predicate<RealEntityRef> filter) {
        List<RealEntityRef> result = new ArrayList<>();
        for (RealEntityRef e : platform.entities(worldKey)) {
            double[] p = e.position();
            double dx = p[0] - x, dy = p[1] - y, dz = p[2] - z;
            // Comparing squared distances avoids a square root. For an offset of (3, 4, 0) and
            // radius 5, 25 <= 25 includes it. The filter is only evaluated once the distance test
            // passes.
            if (dx * dx + dy * dy + dz * dz <= radius * radius && filter.test(e)) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyEntities(@NotNull String worldKey, double x, double y, double z,
                                                            double radius) {
        // The filter accepts every entity within range.
        return realNearby(worldKey, x, y, z, radius, e -> true);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyPlayers(@NotNull String worldKey, double x, double y, double z,
                                                           double radius) {
        return realNearby(worldKey, x, y, z, radius, RealEntityRef::isPlayer);
    }

    @Override
    public @NotNull Collection<RealEntityRef> nearbyLivingEntities(@NotNull String worldKey, double x, double y,
                                                                  double z, double radius) {
        return realNearby(worldKey, x, y, z, radius, RealEntityRef::isLiving);
    }

    @Override
    public boolean damageEntity(@NotNull UUID target, double amount, @Nullable UUID source) {
        // The boolean result comes straight from the platform.
        return platform.damage(target, amount, source);
    }

    @Override
    public void applyEffect(@NotNull UUID target, @NotNull PotionEffectSpec effect) {
        platform.applyEffect(target, effect);
    }

    @Override
    public void knockback(@NotNull UUID target, double dirX, double dirY, double dirZ, double strength) {
        platform.knockback(target, dirX, dirY, dirZ, strength);
    }
}
