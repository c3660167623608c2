package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * 虚拟实体交互点击事件视图。
 */
public interface ClickEvent {

    /**
     * 点击玩家的 UUID。
     *
     * <p>副作用：无。
     *
     * @return 执行操作的玩家 UUID
     */
    @NotNull UUID playerUuid();

    /**
     * 交互类型。
     *
     * <p>副作用：无。
     *
     * @return 左击 / 右击 / 攻击
     */
    @NotNull InteractType type();

    /**
     * 命中点世界坐标 X。
     *
     * <p>副作用：无。
     *
     * @return 命中点 X
     */
    double hitX();

    /**
     * 命中点世界坐标 Y。
     *
     * <p>副作用：无。
     *
     * @return 命中点 Y
     */
    double hitY();

    /**
     * 命中点世界坐标 Z。
     *
     * <p>副作用：无。
     *
     * @return 命中点 Z
     */
    double hitZ();
}
