package top.teltavel.allincore.api.server.ve.command;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 假人注册表：按假人底层 VE uuid 登记其状态。
 *
 * <p>纯 JVM。线程安全：基于 {@link ConcurrentHashMap}。
 */
public final class TestDummyRegistry {

    /**
     * This static map is shared by all callers in the JVM. An entry stays until remove() is called
     * for its uuid.
     */
    private static final ConcurrentMap<UUID, TestDummyState> STATES = new ConcurrentHashMap<>();

    private TestDummyRegistry() {
    }

    /**
     * 登记一个假人状态。
     *
     * @param veId  假人的底层 VE uuid
     * @param state 假人状态
     */
    public static void register(@NotNull UUID veId, @NotNull TestDummyState state) {
        // put silently replaces any state already held for the same uuid.
        STATES.put(veId, state);
    }

    /**
     * 按底层 VE uuid 取假人状态。
     *
     * @param veId 假人的底层 VE uuid
     * @return 假人状态；未登记时返 null
     */
    public static @Nullable TestDummyState get(@NotNull UUID veId) {
        return STATES.get(veId);
    }

    /**
     * 移除假人状态。
     *
     * @param veId 假人的底层 VE uuid
     * @return 被移除的状态；原本不存在时返 null
     */
    public static @Nullable TestDummyState remove(@NotNull UUID veId) {
        return STATES.remove(veId);
    }
}
