/*
 * Immutable holder for a world key and spawn coordinates. The private constructor makes at() the
 * only way to build one, and at() checks none of the values it stores.
 */
package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * {@link VirtualEntityApi#spawn(String, SpawnOptions)} 的构造选项：所在世界与出生坐标。
 */
public final class SpawnOptions {

    private final String worldKey;
    private final double x, y, z;

    private SpawnOptions(String worldKey, double x, double y, double z) {
        this.worldKey = worldKey;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** 在指定世界与坐标生成。 */
    public static @NotNull SpawnOptions at(@NotNull String worldKey, double x, double y, double z) {
        return new SpawnOptions(worldKey, x, y, z);
    }

    public @NotNull String worldKey() { return worldKey; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
}
