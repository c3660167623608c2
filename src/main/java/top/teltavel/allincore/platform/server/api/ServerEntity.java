package top.teltavel.allincore.platform.server.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * 平台无关的服务器实体视图：UUID、类型 id、所在世界与名字。
 *
 * <p>宿主实现它；{@link #of} 给出不可变快照（如命令里只知道 UUID 的占位锚点）。
 */
public interface ServerEntity {

    /** 实体 UUID。 */
    @NotNull UUID uuid();

    /** 实体类型 id，如 {@code minecraft:zombie}。 */
    @NotNull String typeId();

    /** 所在世界 key。 */
    @NotNull String world();

    /** 实体名。 */
    @NotNull String name();

    /**
     * 构造不可变实体快照。
     *
     * @param uuid   实体 UUID
     * @param typeId 类型 id
     * @param world  世界 key
     * @param name   实体名
     * @return 快照
     */
    static @NotNull ServerEntity of(@NotNull UUID uuid, @NotNull String typeId, @NotNull String world,
                                    @NotNull String name) {
        return new ServerEntity() {
            @Override public @NotNull UUID uuid() { return uuid; }
            @Override public @NotNull String typeId() { return typeId; }
            @Override public @NotNull String world() { return world; }
            @Override public @NotNull String name() { return name; }
        };
    }
}
