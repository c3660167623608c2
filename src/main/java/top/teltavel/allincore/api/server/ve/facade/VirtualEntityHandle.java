package top.teltavel.allincore.api.server.ve.facade;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.platform.server.api.ServerEntity;
import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * 虚拟实体句柄：代表一个虚拟实体实例。
 *
 * <p>可查询实体 ID、位置、动画与运动控制、碰撞体，并注册各类生命周期与交互回调。</p>
 */
public interface VirtualEntityHandle {
    /** 实体唯一 ID。 */
    @NotNull UUID id();
    /** 获取实体当前位置，返回长度为 3 的数组 [x, y, z] */
    double @NotNull [] position();
    /** 判断实体当前是否仍存活（未被销毁） */
    boolean isAlive();
    /** 动画控制器 */
    @NotNull AnimationControl animation();
    /** 运动控制器 */
    @NotNull MotionControl motion();
    /** 碰撞体控制器 */
    @NotNull ColliderControl collider();

    /** 实体消失时触发，参数为消失原因。 */
    void onDespawn(@NotNull Consumer<String> callback);
    /** 任一碰撞体被命中时触发。 */
    void onHit(@NotNull Consumer<HitEvent> callback);
    /** 每 tick 触发一次。 */
    void onTick(@NotNull Consumer<Float> callback);
    /** 实体受到伤害时触发。 */
    void onDamaged(@NotNull Consumer<DamageEvent> callback);
    /** 玩家点击实体时触发 */
    void onClick(@NotNull Consumer<ClickEvent> callback);

    /**
     * <b>邻近触发</b>：注册回调，当有玩家进入实体 {@code radius} 米内时触发，返回 {@link ProximityEvent}。
     * 不支持该功能的实现会抛 {@link UnsupportedOperationException}。
     *
     * @param radius   触发半径（米）
     * @param callback 玩家进入半径内时回调，参数为该触发事件
     */
    default void onProximity(double radius, @NotNull Consumer<ProximityEvent> callback) {
        // Implementations that support proximity triggers must override this; otherwise callers
        // get UnsupportedOperationException.
        throw new UnsupportedOperationException("本实现不支持邻近触发");
    }

    /**
     * <b>邻近触发（可选仅一次）</b>，{@code triggerOnce} 为 true 时只触发一次。
     * 不支持该功能的实现会抛 {@link UnsupportedOperationException}。
     */
    default void onProximity(double radius, boolean triggerOnce, @NotNull Consumer<ProximityEvent> callback) {
        // This overload does not delegate to the two-argument one, so an implementation has to
        // override both for both to work.
        throw new UnsupportedOperationException("本实现不支持邻近触发");
    }

    /**
     * <b>拾取序列</b>：对该实体启动拾取序列。
     * 不支持该功能的实现会抛 {@link UnsupportedOperationException}。
     */
    default void beginPickupSequence() {
        // Callers should be ready for UnsupportedOperationException unless the implementation
        // overrides this.
        throw new UnsupportedOperationException("本实现不支持拾取序列");
    }

    /** 把虚拟实体绑定到真实实体，可指定父骨骼 parentBone */
    void attachTo(@NotNull ServerEntity entity, @Nullable String parentBone);
    /** 解除与父实体的绑定 */
    void detach();

    /** 将指定玩家附身到该虚拟实体上 */
    void possessBy(@NotNull ServerPlayer player);
    /** 解除附身 */
    void release();

    /** 实体当前速度，[vx, vy, vz]。默认全 0。 */
    default double @NotNull [] velocity() { return new double[]{0, 0, 0}; }
    /** 实体偏航角。默认 0。 */
    default float yaw() { return 0f; }
    /** 实体俯仰角。默认 0。 */
    default float pitch() { return 0f; }
    /** 实体横滚角。默认 0。 */
    default float roll() { return 0f; }
    /** 实体缩放。默认 1。 */
    default float scale() { return 1f; }
    /** 归属玩家 UUID；无则 null。默认 null。 */
    default @Nullable UUID owner() { return null; }
    /** 设置归属玩家 UUID。默认抛 UnsupportedOperationException。 */
    default void setOwner(@Nullable UUID owner) {
        // With the defaults, owner() always returns null and this always throws, so a handle only
        // has an owner if both methods are overridden.
        throw new UnsupportedOperationException("本实现不支持设置 owner");
    }
    /** 中心点周围的真实实体。默认返回空集合。 */
    default @NotNull Collection<RealEntityRef> nearbyEntities(double radius) {
        // The default ignores radius and returns an immutable empty list, so adding to the result
        // throws.
        return Collections.emptyList();
    }
    /** @see #nearbyEntities(double) */
    default @NotNull Collection<RealEntityRef> nearbyEntities(double radius, boolean includeOwner) {
        // None of the includeOwner overloads delegate to their single-argument forms, so each of
        // the six methods must be overridden on its own.
        return Collections.emptyList();
    }
    /** 中心点周围的真实玩家。默认返回空集合。 */
    default @NotNull Collection<RealEntityRef> nearbyPlayers(double radius) {
        return Collections.emptyList();
    }
    /** @see #nearbyPlayers(double) */
    default @NotNull Collection<RealEntityRef> nearbyPlayers(double radius, boolean includeOwner) {
        return Collections.emptyList();
    }
    /** 中心点周围的真实生物实体。默认返回空集合。 */
    default @NotNull Collection<RealEntityRef> nearbyLivingEntities(double radius) {
        return Collections.emptyList();
    }
    /** @see #nearbyLivingEntities(double) */
    default @NotNull Collection<RealEntityRef> nearbyLivingEntities(double radius, boolean includeOwner) {
        return Collections.emptyList();
    }

    /** 销毁该虚拟实体 */
    void despawn();
}
