package top.teltavel.allincore.api.server.ve.facade;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 虚拟实体 API 全局 holder（未注入前 {@link #get()} 返回 null）。
 *
 * <p>线程安全：内部用 {@link AtomicReference}，set/get 可跨线程。
 */
public final class VirtualEntityApiHolder {

    /**
     * Starts empty, so get() returns null until set is called.
     */
    private static final AtomicReference<VirtualEntityApi> INSTANCE = new AtomicReference<>();

    private VirtualEntityApiHolder() {}

    /**
     * 注册 API 实现。
     *
     * <p>副作用：替换 holder 持有的 VirtualEntityApi 实现。
     *
     * @param impl 实现
     */
    public static void set(@NotNull VirtualEntityApi impl) {
        // A later set replaces the earlier implementation. Callers that already fetched the old
        // one keep using it.
        INSTANCE.set(impl);
    }

    /**
     * 获取当前实现。未注入前返回 null。
     *
     * <p>副作用：无。
     *
     * @return 实现或 null
     */
    public static @Nullable VirtualEntityApi get() {
        return INSTANCE.get();
    }

    /**
     * 清除注册。
     *
     * <p>副作用：清空 holder 持有的实现。
     */
    public static void clear() {
        // After this, the command handlers report the service as not ready.
        INSTANCE.set(null);
    }
}
