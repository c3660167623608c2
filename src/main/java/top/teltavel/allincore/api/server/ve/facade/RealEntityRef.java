/*
 * Carries a read-only snapshot of one real world entity. A Builder takes the required UUID and
 * world key, plus optional position, eye position, player and living flags, type id, name and
 * health values. build() hands all ten fields to the private constructor. Getters return stored
 * values directly, except the two coordinate arrays, which are cloned on each call so that a
 * caller editing a returned array does not alter the snapshot.
 */
package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * 真实 Minecraft 实体范围查询快照。
 *
 * <p>该对象只保存数据快照，不持有平台实体句柄。
 *
 * <p>副作用：无。这是只读值对象。
 */
public final class RealEntityRef {

    private final UUID uuid;
    private final String worldKey;
    private final double[] position;
    private final double[] eyePosition;
    private final boolean isPlayer;
    private final boolean isLiving;
    private final String typeId;
    private final String name;
    private final double health;
    private final double maxHealth;

    /**
     * Takes the Builder's array references as they are; the cloning happens in position() and
     * eyePosition() on the way out.
     */
    private RealEntityRef(Builder builder) {
        this.uuid = builder.uuid;
        this.worldKey = builder.worldKey;
        this.position = builder.position;
        this.eyePosition = builder.eyePosition;
        this.isPlayer = builder.isPlayer;
        this.isLiving = builder.isLiving;
        this.typeId = builder.typeId;
        this.name = builder.name;
        this.health = builder.health;
        this.maxHealth = builder.maxHealth;
    }

    /** @return 实体 UUID */
    public @NotNull UUID uuid() {
        return uuid;
    }

    /** @return 实体所在世界 key */
    public @NotNull String worldKey() {
        return worldKey;
    }

    /** @return 脚部/锚点坐标 {@code [x,y,z]} 的防御性拷贝 */
    public double @NotNull [] position() {
        // Returns a fresh three-element array on every call, holding the x, y and z passed to
        // Builder.position.
        return position.clone();
    }

    /** @return 双眼坐标 {@code [x,y,z]} 的防御性拷贝 */
    public double @NotNull [] eyePosition() {
        return eyePosition.clone();
    }

    /** @return 是否为玩家实体 */
    public boolean isPlayer() {
        return isPlayer;
    }

    /** @return 是否为生物 / LivingEntity */
    public boolean isLiving() {
        return isLiving;
    }

    /** @return 实体类型 id，如 {@code minecraft:creeper}、{@code minecraft:player} */
    public @NotNull String typeId() {
        return typeId;
    }

    /** @return 实体名快照 */
    public @NotNull String name() {
        return name;
    }

    /** @return 当前生命值 */
    public double health() {
        return health;
    }

    /** @return 最大生命值 */
    public double maxHealth() {
        return maxHealth;
    }

    /** @return 创建 Builder */
    public static @NotNull Builder builder(@NotNull UUID uuid, @NotNull String worldKey) {
        return new Builder(uuid, worldKey);
    }

    /** {@link RealEntityRef} Builder。 */
    public static final class Builder {
        private final UUID uuid;
        private final String worldKey;
        /**
         * Coordinates that are never set read back as {0, 0, 0}; the setters below replace the
         * array with a new one rather than writing into it.
         */
        private double[] position = {0, 0, 0};
        private double[] eyePosition = {0, 0, 0};
        /**
         * Flags and health values that are never set keep the Java defaults: false for isPlayer
         * and isLiving, 0.0 for health and maxHealth.
         */
        private boolean isPlayer;
        private boolean isLiving;
        /**
         * This placeholder is returned by typeId() when the builder never sets a type id; name
         * likewise defaults to the empty string.
         */
        private String typeId = "minecraft:unknown";
        private String name = "";
        private double health;
        private double maxHealth;

        private Builder(@NotNull UUID uuid, @NotNull String worldKey) {
            this.uuid = uuid;
            this.worldKey = worldKey;
        }

        /**
         * Because this allocates a new array, a ref built before this call keeps its old
         * coordinates even if the same Builder is built again afterwards.
         */
        public Builder position(double x, double y, double z) {
            this.position = new double[]{x, y, z};
            return this;
        }

        public Builder eyePosition(double x, double y, double z) {
            this.eyePosition = new double[]{x, y, z};
            return this;
        }

        public Builder isPlayer(boolean isPlayer) {
            this.isPlayer = isPlayer;
            return this;
        }

        public Builder isLiving(boolean isLiving) {
            this.isLiving = isLiving;
            return this;
        }

        public Builder typeId(@NotNull String typeId) {
            this.typeId = typeId;
            return this;
        }

        public Builder name(@NotNull String name) {
            this.name = name;
            return this;
        }

        public Builder health(double health) {
            this.health = health;
            return this;
        }

        public Builder maxHealth(double maxHealth) {
            this.maxHealth = maxHealth;
            return this;
        }

        public @NotNull RealEntityRef build() {
            return new RealEntityRef(this);
        }
    }
}
