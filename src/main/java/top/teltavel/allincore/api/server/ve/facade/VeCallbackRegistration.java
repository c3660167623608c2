package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 回调注册句柄。调用方持此句柄取消回调或登记终止时的动作。
 */
public interface VeCallbackRegistration extends AutoCloseable {

    /**
     * 取消本句柄登记的回调。
     */
    void unsubscribe();

    /**
     * 句柄是否仍活跃。
     *
     * @return 仍活跃返 true；否则 false
     */
    boolean isActive();

    /**
     * 登记句柄终止时执行的动作。
     *
     * @param action 终止时执行的动作（非空）
     */
    void onTerminated(@NotNull Runnable action);

    /**
     * {@link AutoCloseable} 别名（转调 {@link #unsubscribe()}，不抛 checked 异常）。
     */
    @Override
    default void close() {
        // try-with-resources therefore unsubscribes on exit. This close() declares no checked
        // exception, so callers need no catch.
        unsubscribe();
    }
}
