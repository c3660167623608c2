package top.teltavel.allincore.api.server.ve.facade;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * 虚拟实体对外 API。
 *
 * <p>实现注入：通过 {@link VirtualEntityApiHolder#set(VirtualEntityApi)} 注入 impl，
 * 调用方通过 {@link VirtualEntityApiHolder#get()} 取。
 */
public interface VirtualEntityApi {

    /**
     * 创建虚拟实体实例。
     *
     * @param spec 实例装配规格
     * @return handle 托管接口
     */
    @NotNull VirtualEntityHandle spawn(@NotNull VirtualEntitySpec spec);

    /**
     * 便捷版：从 modelId + 构造选项创建实例。
     *
     * @param modelId 注册模板 id
     * @param opts    构造选项
     * @return handle
     */
    @NotNull VirtualEntityHandle spawn(@NotNull String modelId, @NotNull SpawnOptions opts);

    /**
     * 按 id 取托管实体的句柄。
     *
     * <p>副作用：无。
     *
     * @param id 实体 UUID
     * @return 句柄；不存在返回 null
     */
    @Nullable VirtualEntityHandle get(@NotNull UUID id);

    /**
     * 按 tag 查询托管实体。
     *
     * <p>副作用：无。
     *
     * @param tag 标签
     * @return 句柄集合
     */
    @NotNull Collection<VirtualEntityHandle> byTag(@NotNull String tag);

    /**
     * 销毁实例。
     *
     * @param id 实体 UUID
     */
    void despawn(@NotNull UUID id);

    /**
     * 一次性销毁所有带指定 tag 的实体。
     *
     * @param tag 标签
     */
    void despawnByTag(@NotNull String tag);

    /**
     * 从玩家位置初速抛出一个虚拟实体。
     *
     * @param projectileModelId 抛出物模板 id
     * @param shooter           射击玩家
     * @param opts              抛出参数
     * @return 抛出物 handle
     */
    @NotNull VirtualEntityHandle throwFrom(@NotNull String projectileModelId,
                                           @NotNull ServerPlayer shooter,
                                           @NotNull ThrowOptions opts);

    /**
     * 查询指定位置附近的虚拟实体。
     *
     * @param worldKey 世界 key
     * @param x 查询中心 X
     * @param y 查询中心 Y
     * @param z 查询中心 Z
     * @param radius 半径
     * @return 附近虚拟实体句柄
     */
    @NotNull Collection<VirtualEntityHandle> nearby(@NotNull String worldKey, double x, double y, double z,
                                                    double radius);

    /**
     * 对虚拟实体造成伤害。
     *
     * @param id     目标虚拟实体 UUID
     * @param amount 伤害值
     * @param source 伤害来源 UUID（可 null）
     */
    void damage(@NotNull UUID id, int amount, @Nullable UUID source);

    /**
     * 设置虚拟实体朝向。
     *
     * @param id    目标虚拟实体 UUID
     * @param yaw   偏航角
     * @param pitch 俯仰角
     */
    void applyRotation(@NotNull UUID id, float yaw, float pitch);

    /**
     * 上一 tick 的耗时（毫秒），供命令回显。
     *
     * <p>副作用：无。
     *
     * @return 上一 tick 耗时 ms，不支持返回 -1
     */
    default double lastTickMillis() {
        // -1 marks "not supported". The command handler treats any negative value as unknown and
        // prints 未知.
        return -1.0;
    }

    /**
     * 查询指定位置附近的真实 Minecraft 实体快照。
     *
     * @param worldKey 世界 key
     * @param x 查询中心 X
     * @param y 查询中心 Y
     * @param z 查询中心 Z
     * @param radius 半径
     * @return 附近真实实体引用，默认返回空列表
     */
    default @NotNull Collection<RealEntityRef> nearbyEntities(@NotNull String worldKey, double x, double y, double z, double radius) {
        // An implementation that does not override this returns an immutable empty list. Callers
        // then cannot tell "nothing nearby" apart from "not supported".
        return Collections.emptyList();
    }

    /** 查询附近真实玩家快照；默认返回空列表。 */
    default @NotNull Collection<RealEntityRef> nearbyPlayers(@NotNull String worldKey, double x, double y, double z, double radius) {
        // Same default as nearbyEntities: an immutable empty list that cannot be told apart from
        // an empty result.
        return Collections.emptyList();
    }

    /** 查询附近生物快照；默认返回空列表。 */
    default @NotNull Collection<RealEntityRef> nearbyLivingEntities(@NotNull String worldKey, double x, double y, double z, double radius) {
        // Same default as nearbyEntities: an immutable empty list that cannot be told apart from
        // an empty result.
        return Collections.emptyList();
    }

    /**
     * 对真实实体造成伤害。
     *
     * @param target 目标实体 UUID
     * @param amount 伤害值
     * @param source 伤害来源 UUID（可 null）
     * @return 是否成功对目标生效；默认 false
     */
    default boolean damageEntity(@NotNull UUID target, double amount, @Nullable UUID source) {
        // Also false when not overridden. applyEffect and knockback below default to doing
        // nothing, and they have no return value to signal it.
        return false;
    }

    /**
     * 给目标实体施加一个原版药水效果。
     *
     * <p>默认无操作。
     *
     * @param target 目标实体 UUID
     * @param effect 效果规格
     */
    default void applyEffect(@NotNull UUID target, @NotNull PotionEffectSpec effect) {
    }

    /**
     * 给目标实体附加击退（方向 × 强度）。
     *
     * <p>默认无操作。
     *
     * @param target   目标实体 UUID
     * @param dirX     方向 X 分量
     * @param dirY     方向 Y 分量
     * @param dirZ     方向 Z 分量
     * @param strength 冲量强度
     */
    default void knockback(@NotNull UUID target, double dirX, double dirY, double dirZ, double strength) {
    }
}
