package top.teltavel.allincore.api.server.ve.archetype;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.common.value.Hp128;

/**
 * 自定义实体<b>形态蓝图</b>：一份不可变的「如何生成一个模型实体」的装配说明。
 *
 * <p>外部插件 {@code register} 一份蓝图到 {@link VeArchetypeRegistry}，之后按 id 取出装配实体。
 * 蓝图字段：
 * <ul>
 *   <li>{@code id} ——准入名（非空）；</li>
 *   <li>{@code modelId} ——模型 id（非空）；</li>
 *   <li>{@code scale} ——缩放（&gt;0，默认 1）；</li>
 *   <li>{@code lifetimeTicks} ——生存 tick（默认 0）；</li>
 *   <li>{@code tags} ——生成后逐个加的 tag 集（不可变）；</li>
 *   <li>{@code initialPersistentAnim} ——初始播放的持久动画（可无）；</li>
 *   <li>{@code colliderOffset}/{@code colliderHalfExtent} ——AABB 碰撞体（可无）；</li>
 *   <li>{@code hp} ——初始 HP（可无）；</li>
 *   <li>{@code ragdollEnabled} ——是否注册布娃娃（默认 false）。</li>
 * </ul>
 *
 * <p>本类只是纯不可变数据（零 ModelEngine / Bukkit import）。
 *
 * <p>构造只能经 {@link #builder(String, String)}：{@code id == null/空} 或 {@code modelId == null/空} 或
 * {@code scale <= 0} 抛 {@link IllegalArgumentException}。集合字段在构造期复制并<b>不可变</b>，
 * 数组字段防御性拷贝（入 builder 拷一次 + {@link #colliderOffset()}/{@link #colliderHalfExtent()} 出参拷贝）。
 *
 * <p>线程：不可变值对象 → 天然线程安全，可跨线程 / 缓存。
 */
@Getter
@Accessors(fluent = true)
public final class VeArchetype {

    /** 准入名。 */
    private final String id;

    /** 模型 id。 */
    private final String modelId;

    /** 缩放；&gt;0，默认 1。 */
    private final float scale;

    /** 生存 tick；默认 0。 */
    private final int lifetimeTicks;

    /** 生成后逐个加的 tag 集（不可变）。 */
    private final Set<String> tags;

    /** 初始播放的持久动画所属层（可无）。 */
    @Nullable
    private final String animLayer;

    /** 初始播放的持久动画 id（可无；非空即 {@link #hasInitialAnim()}）。 */
    @Nullable
    private final String animId;

    /** 碰撞体偏移 [x, y, z]（可无；防御性拷贝）。 */
    @Nullable
    private final double[] colliderOffset;

    /** 碰撞体半轴 [x, y, z]（可无；非 null 即 {@link #hasCollider()}；各维必须 &gt; 0；防御性拷贝）。 */
    @Nullable
    private final double[] colliderHalfExtent;

    /** 初始 HP（可无，null = 不设血量）。 */
    @Nullable
    private final Hp128 hp;

    /** 是否注册布娃娃。 */
    private final boolean ragdollEnabled;

    private VeArchetype(@NotNull Builder b) {
        this.id = b.id;
        this.modelId = b.modelId;
        this.scale = b.scale;
        this.lifetimeTicks = b.lifetimeTicks;
        // Copying into a new LinkedHashSet keeps insertion order and detaches the set from the
        // builder. Tags added to a reused builder after build() therefore never reach this
        // archetype.
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(b.tags));
        this.animLayer = b.animLayer;
        this.animId = b.animId;
        // The builder already cloned these arrays on entry. Cloning again means two build() calls
        // on one builder never share an array. collider() sets both arrays together, so they are
        // either both null or both length 3.
        this.colliderOffset = b.colliderOffset == null ? null : b.colliderOffset.clone();
        this.colliderHalfExtent = b.colliderHalfExtent == null ? null : b.colliderHalfExtent.clone();
        this.hp = b.hp;
        this.ragdollEnabled = b.ragdollEnabled;
    }

    /**
     * 碰撞体偏移 [x, y, z]（防御性拷贝）。未设置碰撞体时返回 null。
     *
     * @return 偏移数组副本，或 null
     */
    public double @Nullable [] colliderOffset() {
        // This hand-written accessor takes the place of the Lombok fluent getter. Callers get a
        // copy, so writing into it cannot change the stored offset.
        return colliderOffset == null ? null : colliderOffset.clone();
    }

    /**
     * 碰撞体半轴 [x, y, z]（防御性拷贝）。无碰撞体时返回 null。
     *
     * @return 半轴数组副本，或 null
     */
    public double @Nullable [] colliderHalfExtent() {
        return colliderHalfExtent == null ? null : colliderHalfExtent.clone();
    }

    /**
     * 是否携带碰撞体。等价 {@code colliderHalfExtent != null}。
     *
     * @return 有碰撞体 = true
     */
    public boolean hasCollider() {
        // Only halfExtent is checked because collider() always sets offset in the same call, so
        // offset is non-null whenever this is true.
        return colliderHalfExtent != null;
    }

    /**
     * 是否携带初始持久动画。等价 {@code animId != null}。
     *
     * @return 有初始动画 = true
     */
    public boolean hasInitialAnim() {
        // initialPersistentAnim() sets layer and id together, so a non-null animId implies
        // animLayer is set as well.
        return animId != null;
    }

    /**
     * 进入 builder 的唯一入口——必须显式给 {@code id} 与 {@code modelId}。
     *
     * @param id 蓝图准入名（非空）
     * @param modelId 模型 id（非空）
     * @return 构造器
     */
    public static @NotNull Builder builder(@NotNull String id, @NotNull String modelId) {
        // No check happens here. A null or blank id or modelId fails only when build() runs.
        return new Builder(id, modelId);
    }

    /**
     * {@link VeArchetype} 构造器（流式赋值 + 不变量校验）。
     */
    public static final class Builder {
        private final String id;
        private final String modelId;
        private float scale = 1.0f;
        private int lifetimeTicks = 0;
        private final Set<String> tags = new LinkedHashSet<>();
        private String animLayer;
        private String animId;
        private double[] colliderOffset;
        private double[] colliderHalfExtent;
        private Hp128 hp;
        private boolean ragdollEnabled = false;

        private Builder(@NotNull String id, @NotNull String modelId) {
            this.id = id;
            this.modelId = modelId;
        }

        /**
         * 设置缩放（默认 1）。
         *
         * @param scale 缩放倍率
         * @return 本构造器（链式）
         */
        public Builder scale(float scale) {
            // Not checked here. A zero or negative scale is held until build() rejects it.
            this.scale = scale;
            return this;
        }

        /**
         * 设置生存 tick（默认 0）。
         *
         * @param ticks 生存 tick
         * @return 本构造器（链式）
         */
        public Builder lifetimeTicks(int ticks) {
            // Any int is accepted, including negative values. build() does not check this field.
            this.lifetimeTicks = ticks;
            return this;
        }

        /**
         * 追加一个生成后逐个加的 tag（可多次调用，去重保序）。
         *
         * @param tag 标签
         * @return 本构造器（链式）
         */
        public Builder addTag(@NotNull String tag) {
            // The set drops repeats and keeps first-insertion order: addTag("a"), addTag("b"),
            // addTag("a") yields [a, b].
            this.tags.add(tag);
            return this;
        }

        /**
         * 设置初始播放的持久动画（层 + id）。
         *
         * @param layer 动画所属层
         * @param animId 动画 id
         * @return 本构造器（链式）
         */
        public Builder initialPersistentAnim(@NotNull String layer, @NotNull String animId) {
            // A second call overwrites both fields, so only one initial animation is kept.
            this.animLayer = layer;
            this.animId = animId;
            return this;
        }

        /**
         * 设置碰撞体（中心偏移 + 半轴）。
         *
         * @param offset 中心偏移 [x, y, z]
         * @param halfExtent 半轴 [x, y, z]（各维必须 &gt; 0）
         * @return 本构造器（链式）
         * @throws IllegalArgumentException offset / halfExtent 长度不为 3，或任一半轴 &le; 0 时（fail-fast）
         */
        public Builder collider(double @NotNull [] offset, double @NotNull [] halfExtent) {
            // Lengths are checked before indexing halfExtent[2] below. A short array then gets
            // this message instead of an ArrayIndexOutOfBoundsException.
            if (offset.length != 3 || halfExtent.length != 3) {
                throw new IllegalArgumentException("offset 与 halfExtent 长度必须为 3");
            }
            if (halfExtent[0] <= 0 || halfExtent[1] <= 0 || halfExtent[2] <= 0) {
                throw new IllegalArgumentException(
                        "半轴必须 > 0，实际为 [" + halfExtent[0] + ", " + halfExtent[1] + ", " + halfExtent[2] + "]");
            }
            // These are cloned so later writes into the caller's arrays leave the collider
            // unchanged. A repeat call replaces both arrays.
            this.colliderOffset = offset.clone();
            this.colliderHalfExtent = halfExtent.clone();
            return this;
        }

        /**
         * 设置初始 HP。
         *
         * @param hp 初始 HP
         * @return 本构造器（链式）
         */
        public Builder hp(@NotNull Hp128 hp) {
            this.hp = hp;
            return this;
        }

        /**
         * 设置是否注册布娃娃（默认 false）。
         *
         * @param ragdollEnabled 是否注册布娃娃
         * @return 本构造器（链式）
         */
        public Builder ragdollEnabled(boolean ragdollEnabled) {
            this.ragdollEnabled = ragdollEnabled;
            return this;
        }

        /**
         * 校验不变量并构造不可变 {@link VeArchetype}。
         *
         * @return 形态蓝图
         * @throws IllegalArgumentException id 或 modelId 为 null/空、或 scale &le; 0 时（fail-fast）
         */
        public @NotNull VeArchetype build() {
            // trim() makes a whitespace-only id such as "  " count as empty. The stored id itself
            // stays untrimmed.
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalArgumentException("archetype id 不能为空");
            }
            if (modelId == null || modelId.trim().isEmpty()) {
                throw new IllegalArgumentException("modelId 不能为空");
            }
            if (scale <= 0) {
                throw new IllegalArgumentException("scale 须 > 0，实际为 " + scale);
            }
            return new VeArchetype(this);
        }
    }
}
