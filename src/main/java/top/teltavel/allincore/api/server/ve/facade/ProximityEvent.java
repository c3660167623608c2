package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 虚拟实体近邻感知事件视图。
 */
public interface ProximityEvent {

    /**
     * 观察者的世界坐标 {@code [x, y, z]}。
     *
     * <p>副作用：无。
     *
     * @return 坐标
     */
    double @NotNull [] observerPosition();

    /**
     * 距离。
     *
     * <p>副作用：无。
     *
     * @return 距离
     */
    double distance();

    /**
     * 玩家的 UUID；无法解析为 null。
     *
     * <p>副作用：无。
     *
     * @return 玩家 UUID，未知返回 null
     */
    @Nullable UUID playerUuid();
}
