package top.teltavel.allincore.platform.server.api;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.AnimationControl;
import top.teltavel.allincore.api.server.ve.facade.BlockQueryResult;
import top.teltavel.allincore.api.server.ve.facade.PotionEffectSpec;
import top.teltavel.allincore.api.server.ve.facade.RealEntityRef;

/**
 * 宿主端口：VE 运行时向游戏服务器与模型引擎索取的一切。由宿主实现。
 *
 * <p>坐标单位为方块；所有调用都在服务器主线程上发生。
 */
public interface ServerPlatform {

    /**
     * 世界内全部真实实体（含玩家）的快照。
     *
     * @param worldKey 世界 key
     * @return 实体快照
     */
    @NotNull Collection<RealEntityRef> entities(@NotNull String worldKey);

    /**
     * 按 UUID 在任意世界取真实实体快照。
     *
     * @param uuid 实体 UUID
     * @return 快照；实体已不存在返回 null
     */
    @Nullable RealEntityRef entity(@NotNull UUID uuid);

    /**
     * 查询方块是否为实心固体。
     *
     * @param worldKey 世界 key
     * @param x 方块 X
     * @param y 方块 Y
     * @param z 方块 Z
     * @return 查询结果
     */
    @NotNull BlockQueryResult block(@NotNull String worldKey, int x, int y, int z);

    /**
     * 对真实实体造成伤害。
     *
     * @param target 目标 UUID
     * @param amount 伤害值
     * @param source 来源 UUID（可 null）
     * @return 是否生效
     */
    boolean damage(@NotNull UUID target, double amount, @Nullable UUID source);

    /** 给真实实体施加药水效果。 */
    void applyEffect(@NotNull UUID target, @NotNull PotionEffectSpec effect);

    /** 给真实实体附加击退（方向 × 强度）。 */
    void knockback(@NotNull UUID target, double dirX, double dirY, double dirZ, double strength);

    /**
     * 让模型引擎为虚拟实体显示模型。
     *
     * @param veId     虚拟实体 id
     * @param worldKey 世界 key
     * @param modelId  模型 id
     * @param scale    缩放
     * @param ragdoll  是否注册布娃娃
     * @return 该模型的动画控制
     */
    @NotNull AnimationControl showModel(@NotNull UUID veId, @NotNull String worldKey, @NotNull String modelId,
                                        float scale, boolean ragdoll);

    /** 移动模型到新坐标与朝向。 */
    void moveModel(@NotNull UUID veId, double x, double y, double z, float yaw, float pitch, float roll);

    /** 移除模型。 */
    void removeModel(@NotNull UUID veId);
}
