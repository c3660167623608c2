package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 运动驱动：每 tick 重算速度与位置。
 *
 * <p>{@link #advance} 的结果经 {@link MotionContext} 的写回入口交出。
 */
@FunctionalInterface
public interface MotionDriver {

    /**
     * 推进一步：重算并写回速度/位置。
     *
     * @param ctx 位移窗口（位置/速度 + 写回入口）
     * @param dtTicks 本次推进的 tick 数
     */
    void advance(@NotNull MotionContext ctx, float dtTicks);
}
