/*
 * Holds one vanilla potion effect request as an immutable value. Callers start from of() or
 * builder() with the effect id, the duration in ticks and the amplifier, and may flip the three
 * display flags on the Builder. build() then copies every Builder field into a new spec. The spec
 * has no setters, so later Builder calls do not change a spec that is already built.
 */
package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 给实体施加的原版药水效果规格（immutable value class）。
 *
 * <p>{@link #type()} 用含命名空间的注册名（如 {@code "minecraft:slowness"}）；持续时间单位为 tick
 * （20 tick = 1 秒）。
 */
public final class PotionEffectSpec {

    private final String type;
    private final int durationTicks;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /**
     * Copies the six Builder fields one by one; type, duration and amplifier are stored exactly as
     * given.
     */
    private PotionEffectSpec(Builder b) {
        this.type = b.type;
        this.durationTicks = b.durationTicks;
        this.amplifier = b.amplifier;
        this.ambient = b.ambient;
        this.particles = b.particles;
        this.icon = b.icon;
    }

    /** 药水效果类型注册 id（含命名空间，如 {@code "minecraft:slowness"}）。 */
    public @NotNull String type() {
        return type;
    }

    /** 持续时间（tick，20 tick = 1 秒）。 */
    public int durationTicks() {
        return durationTicks;
    }

    /** 效果等级（0 = 等级 I，1 = 等级 II，…）。 */
    public int amplifier() {
        return amplifier;
    }

    /** 是否为环境效果。 */
    public boolean ambient() {
        return ambient;
    }

    /** 是否显示效果粒子。 */
    public boolean particles() {
        return particles;
    }

    /** 是否显示效果图标。 */
    public boolean icon() {
        return icon;
    }

    /** 快捷构造：普通效果，默认非环境、有粒子 + 图标。 */
    public static @NotNull PotionEffectSpec of(@NotNull String type, int durationTicks, int amplifier) {
        // Same as builder(...).build() with no flag calls, so the result has ambient false,
        // particles true and icon true.
        return builder(type, durationTicks, amplifier).build();
    }

    /** Builder（{@code type / durationTicks / amplifier} 必填，其余默认 ambient=false、particles/icon=true）。 */
    public static @NotNull Builder builder(@NotNull String type, int durationTicks, int amplifier) {
        return new Builder(type, durationTicks, amplifier);
    }

    /** {@link PotionEffectSpec} 构建器。 */
    public static final class Builder {
        private final String type;
        private final int durationTicks;
        private final int amplifier;
        /**
         * These are the defaults that of() relies on; each setter below overwrites one and returns
         * this Builder so calls can be chained.
         */
        private boolean ambient = false;
        private boolean particles = true;
        private boolean icon = true;

        private Builder(@NotNull String type, int durationTicks, int amplifier) {
            this.type = type;
            this.durationTicks = durationTicks;
            this.amplifier = amplifier;
        }

        public Builder ambient(boolean ambient) { this.ambient = ambient; return this; }
        public Builder particles(boolean particles) { this.particles = particles; return this; }
        public Builder icon(boolean icon) { this.icon = icon; return this; }

        /**
         * Can be called more than once; each call returns a separate spec that reflects the flags
         * at that moment.
         */
        public @NotNull PotionEffectSpec build() {
            return new PotionEffectSpec(this);
        }
    }
}
