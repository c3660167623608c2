package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 可移植 raycast 命中结果（纯值对象、无平台类型）。
 *
 * <p>{@code hitEntityId == null} ⇔ 方块碰撞命中；{@code hitEntityId != null} ⇔ 实体命中。
 * 本类<b>仅</b>携带平台无关基础类型（double / {@link UUID}）。
 *
 * <p>不可变：所有字段 final，构造期即定型，无 setter。
 */
@Getter
@Accessors(fluent = true)
public final class RaycastResult {

    /** 命中点 x 坐标。 */
    private final double hitX;

    /** 命中点 y 坐标。 */
    private final double hitY;

    /** 命中点 z 坐标。 */
    private final double hitZ;

    /** 命中距离。 */
    private final double distance;

    /** 命中实体的 UUID；{@code null} ⇔ 方块碰撞命中。 */
    @Nullable private final UUID hitEntityId;

    /**
     * 私有构造——由工厂 {@link #entity} / {@link #terrain} 按命中种类装配。
     *
     * @param hitX x
     * @param hitY y
     * @param hitZ z
     * @param distance 距离
     * @param hitEntityId 命中实体 UUID（null = 方块）
     */
    private RaycastResult(double hitX, double hitY, double hitZ, double distance,
            @Nullable UUID hitEntityId) {
        // The constructor is private and only the two factories call it, so hitEntityId decides
        // the hit kind on its own.
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitZ = hitZ;
        this.distance = distance;
        this.hitEntityId = hitEntityId;
    }

    /**
     * 工厂：构造实体命中结果。
     *
     * @param hitX x
     * @param hitY y
     * @param hitZ z
     * @param distance 距离
     * @param entityId 命中实体 UUID（非空）
     * @return 实体命中结果（{@link #isTerrainHit()} = false）
     */
    public static @NotNull RaycastResult entity(double hitX, double hitY, double hitZ, double distance,
                                                @NotNull UUID entityId) {
        // entityId is not null-checked here. A null would produce a result that reports
        // isTerrainHit() true.
        return new RaycastResult(hitX, hitY, hitZ, distance, entityId);
    }

    /**
     * 工厂：构造方块碰撞命中结果（hitEntityId 置 null）。
     *
     * @param hitX x
     * @param hitY y
     * @param hitZ z
     * @param distance 距离
     * @return 方块碰撞结果（{@link #isTerrainHit()} = true）
     */
    public static @NotNull RaycastResult terrain(double hitX, double hitY, double hitZ, double distance) {
        return new RaycastResult(hitX, hitY, hitZ, distance, null);
    }

    /**
     * 是否命中。本对象只表示命中，恒真。
     *
     * @return true
     */
    public boolean isHit() {
        // No instance ever stands for a miss, so this always returns true.
        return true;
    }

    /**
     * 是否为方块碰撞命中（hitEntityId == null）。
     *
     * @return true = 方块碰撞
     */
    public boolean isTerrainHit() {
        // This null check is the only thing that tells terrain hits from entity hits.
        return hitEntityId == null;
    }
}
