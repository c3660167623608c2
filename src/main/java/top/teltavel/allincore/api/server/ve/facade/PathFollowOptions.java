package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 路径跟随调优值对象（软分离 / 卡死重试）。
 *
 * <p>字段全部带默认值，<b>不出平台类型</b>。{@link #defaults()} 给出全默认值。
 *
 * <p>字段为不可变 final；各项校验（半径正、强度非负、窗口 ≥ 2 等）在 {@link Builder} 的对应 setter 中 fail-fast。
 */
public final class PathFollowOptions {

    /** 各字段的默认值。 */
    private static final boolean DEFAULT_SEPARATION = true;
    /**
     * Builder field initializers copy these values without running the setter checks. They must
     * already satisfy those rules themselves: radius > 0, strength >= 0, window >= 2, progress >=
     * 0, side step >= 0.
     */
    private static final double DEFAULT_SEPARATION_RADIUS = 0.8D;
    private static final double DEFAULT_SEPARATION_STRENGTH = 1.0D;
    /**
     * With the defaults, a 40-tick window and 0.25 blocks of minimum progress are used for stuck
     * detection.
     */
    private static final int DEFAULT_STUCK_WINDOW_TICKS = 40;
    private static final double DEFAULT_STUCK_MIN_PROGRESS = 0.25D;
    private static final int DEFAULT_SIDE_STEP_TICKS = 8;
    private static final boolean DEFAULT_TELEPORT_FALLBACK = true;

    /** 是否启用软分离。 */
    private final boolean separation;
    /** 软分离半径（格）。 */
    private final double separationRadius;
    /** 软分离强度。 */
    private final double separationStrength;
    /** 卡死判定窗口（tick）；恒 ≥ 2（首 tick 记基准）。 */
    private final int stuckWindowTicks;
    /** 卡死判定最小位移（格）。 */
    private final double stuckMinProgress;
    /** 侧移试探时长（tick）。 */
    private final int sideStepTicks;
    /** 是否启用传送兜底。 */
    private final boolean teleportFallback;

    /**
     * No checks happen here. Every rule is enforced in the builder setters, so only defaults or
     * values that passed a setter arrive.
     */
    private PathFollowOptions(@NotNull Builder builder) {
        this.separation = builder.separation;
        this.separationRadius = builder.separationRadius;
        this.separationStrength = builder.separationStrength;
        this.stuckWindowTicks = builder.stuckWindowTicks;
        this.stuckMinProgress = builder.stuckMinProgress;
        this.sideStepTicks = builder.sideStepTicks;
        this.teleportFallback = builder.teleportFallback;
    }

    /**
     * 默认调优值（各字段取默认值）。
     *
     * @return 默认调优值对象（每次新建）
     */
    public static @NotNull PathFollowOptions defaults() {
        // A new object is built on every call and is not cached.
        return builder().build();
    }

    /**
     * 开始构造调优值（链式设字段）。
     *
     * @return builder
     */
    public static @NotNull Builder builder() {
        return new Builder();
    }

    /**
     * 是否启用软分离。
     *
     * @return true = 启用
     */
    public boolean separation() {
        return separation;
    }

    /**
     * 软分离半径（格）。
     *
     * @return 半径
     */
    public double separationRadius() {
        return separationRadius;
    }

    /**
     * 软分离强度。
     *
     * @return 强度
     */
    public double separationStrength() {
        return separationStrength;
    }

    /**
     * 卡死判定窗口（tick）。
     *
     * @return 窗口 tick 数
     */
    public int stuckWindowTicks() {
        return stuckWindowTicks;
    }

    /**
     * 卡死判定最小位移（格）。
     *
     * @return 最小位移
     */
    public double stuckMinProgress() {
        return stuckMinProgress;
    }

    /**
     * 侧移试探时长（tick）。
     *
     * @return tick 数
     */
    public int sideStepTicks() {
        return sideStepTicks;
    }

    /**
     * 是否启用传送兜底。
     *
     * @return true = 启用
     */
    public boolean teleportFallback() {
        return teleportFallback;
    }

    /**
     * {@link PathFollowOptions} 构造器（builder 模式）。
     */
    public static final class Builder {

        private boolean separation = DEFAULT_SEPARATION;
        private double separationRadius = DEFAULT_SEPARATION_RADIUS;
        private double separationStrength = DEFAULT_SEPARATION_STRENGTH;
        private int stuckWindowTicks = DEFAULT_STUCK_WINDOW_TICKS;
        private double stuckMinProgress = DEFAULT_STUCK_MIN_PROGRESS;
        private int sideStepTicks = DEFAULT_SIDE_STEP_TICKS;
        private boolean teleportFallback = DEFAULT_TELEPORT_FALLBACK;

        private Builder() {
        }

        /**
         * 设置是否启用软分离。
         *
         * @param enabled true 启用
         * @return 本 builder
         */
        public @NotNull Builder separation(boolean enabled) {
            this.separation = enabled;
            return this;
        }

        /**
         * 设置软分离半径（格）。
         *
         * @param radius 半径（必须 &gt; 0）
         * @return 本 builder
         * @throws IllegalArgumentException radius ≤ 0 时
         */
        public @NotNull Builder separationRadius(double radius) {
            // The check runs before assigning, so a rejected radius leaves the previous value in
            // place and the builder stays usable.
            if (radius <= 0.0D) {
                throw new IllegalArgumentException("软分离半径必须 > 0，实际为 " + radius);
            }
            this.separationRadius = radius;
            return this;
        }

        /**
         * 设置软分离强度。
         *
         * @param strength 强度（必须 &ge; 0）
         * @return 本 builder
         * @throws IllegalArgumentException strength &lt; 0 时
         */
        public @NotNull Builder separationStrength(double strength) {
            // Zero is allowed, which keeps separation enabled but with no push.
            if (strength < 0.0D) {
                throw new IllegalArgumentException("软分离强度不能为负，实际为 " + strength);
            }
            this.separationStrength = strength;
            return this;
        }

        /**
         * 设置卡死判定窗口（tick）。首 tick 记基准，故必须 &ge; 2。
         *
         * @param windowTicks 窗口 tick 数（必须 &ge; 2）
         * @return 本 builder
         * @throws IllegalArgumentException windowTicks &lt; 2 时
         */
        public @NotNull Builder stuckWindowTicks(int windowTicks) {
            // The first tick only records the baseline, so at least one more tick is needed to
            // compare. A window of 2 compares positions one tick apart.
            if (windowTicks < 2) {
                throw new IllegalArgumentException("滞留探测窗口必须 >= 2 tick（首 tick 记基准），实际为 " + windowTicks);
            }
            this.stuckWindowTicks = windowTicks;
            return this;
        }

        /**
         * 设置卡死判定最小位移（格）。
         *
         * @param minProgress 最小位移（必须 &ge; 0）
         * @return 本 builder
         * @throws IllegalArgumentException minProgress &lt; 0 时
         */
        public @NotNull Builder stuckMinProgress(double minProgress) {
            // Zero is allowed.
            if (minProgress < 0.0D) {
                throw new IllegalArgumentException("滞留判定阈值不能为负，实际为 " + minProgress);
            }
            this.stuckMinProgress = minProgress;
            return this;
        }

        /**
         * 设置侧移试探时长（tick）。
         *
         * @param ticks tick 数（必须 &ge; 0）
         * @return 本 builder
         * @throws IllegalArgumentException ticks &lt; 0 时
         */
        public @NotNull Builder sideStepTicks(int ticks) {
            // Zero is allowed.
            if (ticks < 0) {
                throw new IllegalArgumentException("侧移试探时长不能为负，实际为 " + ticks);
            }
            this.sideStepTicks = ticks;
            return this;
        }

        /**
         * 设置是否启用传送兜底。
         *
         * @param enabled true 开
         * @return 本 builder
         */
        public @NotNull Builder teleportFallback(boolean enabled) {
            this.teleportFallback = enabled;
            return this;
        }

        /**
         * 构造不可变 {@link PathFollowOptions}。
         *
         * @return 调优值对象
         */
        public @NotNull PathFollowOptions build() {
            // All fields are primitives copied in the constructor. Setter calls on this builder
            // after build() do not affect the built object.
            return new PathFollowOptions(this);
        }
    }
}
