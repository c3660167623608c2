package top.teltavel.allincore.common.value;

import org.jetbrains.annotations.NotNull;

/**
 * 不可变 HP 数值（非负）。
 *
 * <p>应用到实体时取 {@link #toIntSaturated()}：超出 int 范围的值封顶为 {@link Integer#MAX_VALUE}。
 */
public final class Hp128 {

    private final long value;

    private Hp128(long value) {
        this.value = value;
    }

    /**
     * 构造 HP。
     *
     * @param value HP 值（须 &ge; 0）
     * @return HP
     * @throws IllegalArgumentException value &lt; 0 时
     */
    public static @NotNull Hp128 of(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("HP 不能为负：" + value);
        }
        return new Hp128(value);
    }

    /**
     * int 视图，封顶于 {@link Integer#MAX_VALUE}。
     *
     * @return HP 的 int 值
     */
    public int toIntSaturated() {
        return (int) Math.min(value, Integer.MAX_VALUE);
    }
}
