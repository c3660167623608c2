package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 虚拟实体命中检测事件视图：命中检测后的结果快照。
 */
public interface HitEvent {

    /**
     * 命中的 VE id（未命中为 null）。
     *
     * <p>副作用：无。
     *
     * @return 命中目标 VE id，未命中返回 null
     */
    @Nullable UUID targetId();

    /**
     * 命中的真实实体 UUID（未命中或非实体目标为 null）。
     *
     * <p>副作用：无。
     *
     * @return 命中目标实体 UUID，未命中返回 null
     */
    @Nullable UUID targetEntityUuid();

    /**
     * 命中点世界坐标 [x, y, z]。
     *
     * <p>副作用：无。
     *
     * @return 命中点坐标
     */
    double @NotNull [] hitPoint();

    /**
     * 命中的目标是否是 VE 实体。
     *
     * <p>副作用：无。
     *
     * @return 是则 true
     */
    boolean isVirtualEntity();
}
