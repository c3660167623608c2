/*
 * Holds the immutable settings for spawning one virtual entity. Callers fill a mutable Builder;
 * build() rejects a blank model ID or world key, then the private constructor copies every builder
 * field into final fields. The tag set is copied into a fresh set, so later changes to the builder
 * never reach a built spec. PersistentAnimSpec carries the settings of one animation that starts
 * looping on spawn.
 */
package top.teltavel.allincore.api.server.ve.facade;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 描述创建一个虚拟实体所需的不可变配置，通过 {@link Builder} 构造。
 */
public final class VirtualEntitySpec {
    /** 持久动画配置 */
    public static final class PersistentAnimSpec {
        private final String layer;
        private final String animId;
        private final boolean loop;
        private final float speed;
        private final float blendIn;
        /**
         * Stores the values as given, with no range or null checks.
         */
        public PersistentAnimSpec(@NotNull String layer, @NotNull String animId, boolean loop, float speed, float blendIn) {
            this.layer = layer;
            this.animId = animId;
            this.loop = loop;
            this.speed = speed;
            this.blendIn = blendIn;
        }
        public @NotNull String layer() { return layer; }
        public @NotNull String animId() { return animId; }
        public boolean loop() { return loop; }
        public float speed() { return speed; }
        public float blendIn() { return blendIn; }
    }

    private final String modelId;
    private final String worldKey;
    private final double x, y, z;
    private final float yaw, pitch, roll, scale;
    private final int lifetimeTicks;
    private final Set<String> tags;
    private final UUID ownerUuid;
    private final PersistentAnimSpec initialPersistentAnim;

    private VirtualEntitySpec(Builder b) {
        this.modelId = b.modelId;
        this.worldKey = b.worldKey;
        this.x = b.x; this.y = b.y; this.z = b.z;
        this.yaw = b.yaw; this.pitch = b.pitch; this.roll = b.roll; this.scale = b.scale;
        this.lifetimeTicks = b.lifetimeTicks;
        // Copies the tags into a new LinkedHashSet, so a later addTag on the same builder leaves
        // this spec unchanged, and insertion order is kept. The unmodifiable wrapper makes tags()
        // read-only.
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(b.tags));
        this.ownerUuid = b.ownerUuid;
        // Shared by reference with the builder; this is fine because PersistentAnimSpec has only
        // final fields and no setters.
        this.initialPersistentAnim = b.initialPersistentAnim;
    }

    /** 创建构造器，必须指定模型 ID 与世界标识 */
    public static @NotNull Builder builder(@NotNull String modelId, @NotNull String worldKey) { return new Builder(modelId, worldKey); }

    public @NotNull String modelId() { return modelId; }
    public @NotNull String worldKey() { return worldKey; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public float roll() { return roll; }
    public float scale() { return scale; }
    public int lifetimeTicks() { return lifetimeTicks; }
    /**
     * Calling add or remove on this set throws UnsupportedOperationException.
     */
    public @NotNull Set<String> tags() { return tags; }
    public @Nullable UUID ownerUuid() { return ownerUuid; }
    public @Nullable PersistentAnimSpec initialPersistentAnim() { return initialPersistentAnim; }

    public static final class Builder {
        private final String modelId;
        private final String worldKey;
        private double x, y, z;
        /**
         * Only scale has an explicit default (1.0f); yaw, pitch, roll and the position fields
         * start at Java's default of 0.
         */
        private float yaw, pitch, roll, scale = 1.0f;
        private int lifetimeTicks = 0;
        /**
         * A set drops duplicates: addTag("a") twice keeps one "a", placed in the order it was
         * first added.
         */
        private final Set<String> tags = new LinkedHashSet<>();
        private UUID ownerUuid;
        private PersistentAnimSpec initialPersistentAnim;
        /**
         * Does no validation; the checks on modelId and worldKey run only in build().
         */
        private Builder(@NotNull String modelId, @NotNull String worldKey) {
            this.modelId = modelId;
            this.worldKey = worldKey;
        }
        /** 设置实体出生位置 */
        public Builder position(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        /** 设置初始朝向 */
        public Builder rotation(float yaw, float pitch, float roll) { this.yaw = yaw; this.pitch = pitch; this.roll = roll; return this; }
        /** 设置模型缩放 */
        public Builder scale(float scale) { this.scale = scale; return this; }
        /** 设置存活时间（tick） */
        public Builder lifetimeTicks(int ticks) { this.lifetimeTicks = ticks; return this; }
        /** 添加一个标签，可多次调用累加 */
        public Builder addTag(@NotNull String tag) { this.tags.add(tag); return this; }
        /** 指定归属玩家 */
        public Builder owner(@Nullable UUID owner) { this.ownerUuid = owner; return this; }
        /** 设置初始持久动画（循环播放）；再次调用会覆盖之前的设置。 */
        public Builder initialPersistentAnim(@NotNull String layer, @NotNull String animId) {
            // Always loops, with speed 1.0 and blendIn 0.2; a second call replaces the earlier
            // object.
            this.initialPersistentAnim = new PersistentAnimSpec(layer, animId, true, 1.0f, 0.2f); return this;
        }
        /** 根据已设置的参数构造不可变 VirtualEntitySpec */
        public @NotNull VirtualEntitySpec build() {
            // Because of trim(), a key such as "  " is rejected just like "" or null.
            if (modelId == null || modelId.trim().isEmpty()) throw new IllegalArgumentException("modelId 不能为空");
            if (worldKey == null || worldKey.trim().isEmpty()) throw new IllegalArgumentException("worldKey 不能为空");
            // The builder stays usable; each build() returns a new spec with its own copy of the
            // tags.
            return new VirtualEntitySpec(this);
        }
    }
}
