package top.teltavel.allincore.api.server.ve.facade;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.NotNull;

/**
 * 可移植方块碰撞查询结果（纯值、无平台对象）。
 *
 * <p>{@link #of(boolean)} 表示给出了明确的固体判定；{@link #noTerrain()} 表示没有地形信息。
 * 仅携带 {@code solid} 布尔与是否有地形信息。
 */
@Getter
@Accessors(fluent = true)
public final class BlockQueryResult {

    /** 唯一"无地形信息"哨兵：solid=false、hasTerrainInfo=false。 */
    private static final BlockQueryResult NO_TERRAIN = new BlockQueryResult(false, false);

    /** 该方块是否为实心固体（仅 hasTerrainInfo 时有意义）。 */
    private final boolean solid;

    /** 是否携带了地形信息。 */
    private final boolean hasTerrainInfo;

    private BlockQueryResult(boolean solid, boolean hasTerrainInfo) {
        this.solid = solid;
        this.hasTerrainInfo = hasTerrainInfo;
    }

    /**
     * 构造携带固体判定的结果。
     *
     * @param solid 是否为实心固体
     * @return 查询结果
     */
    public static @NotNull BlockQueryResult of(boolean solid) {
        // of(false) and noTerrain() both report solid false. Only hasTerrainInfo tells known open
        // space apart from missing terrain data.
        return new BlockQueryResult(solid, true);
    }

    /**
     * 取"无地形信息"结果。
     *
     * @return 无地形信息的查询结果
     */
    public static @NotNull BlockQueryResult noTerrain() {
        // Always the same shared instance, whereas of() builds a new object on every call.
        return NO_TERRAIN;
    }
}
