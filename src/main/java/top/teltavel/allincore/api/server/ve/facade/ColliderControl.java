package top.teltavel.allincore.api.server.ve.facade;

import org.jetbrains.annotations.NotNull;

/**
 * 虚拟实体碰撞体控制句柄。
 *
 * <p>通过它调整碰撞盒、模式、HP、伤害与重力步进等碰撞/物理属性。
 *
 * <p>副作用：修改对应实体的碰撞体积与物理参数。
 */
public interface ColliderControl {

    /**
     * 设置碰撞盒（随实体 yaw 旋转）。
     *
     * <p>副作用：修改目标实体的碰撞盒。
     *
     * @param offset     盒心相对实体锚点的局部偏移 [x, y, z]
     * @param halfExtent 半轴长度 [x, y, z]
     */
    void setBox(double @NotNull [] offset, double @NotNull [] halfExtent);

    /**
     * 设置碰撞体模式。
     *
     * <p>副作用：修改目标实体的碰撞体模式。
     *
     * @param mode 主动命中 / 可受击 / 双向
     */
    void setMode(@NotNull ColliderMode mode);

    /**
     * 设置“受击致死”开关。
     *
     * <p>副作用：修改目标实体的受击致死开关。
     *
     * @param dieOnHit 开关值
     */
    void setDieOnHit(boolean dieOnHit);

    /**
     * 设置初始 HP。
     *
     * <p>副作用：修改目标实体的 HP。
     *
     * @param hp 血量
     */
    void setHp(int hp);

    /**
     * 设置主动碰撞体单次伤害。
     *
     * <p>副作用：修改目标实体的碰撞伤害值。
     *
     * @param amount 伤害量
     */
    void setDamage(int amount);

    /**
     * 设置是否启用重力 + 地面贴合。
     *
     * <p>副作用：修改目标实体的接地状态。
     *
     * @param grounded true 则启用接地贴合
     */
    void setGrounded(boolean grounded);

    /**
     * 设置重力加速度（方块/tick²）。
     *
     * <p>副作用：修改目标实体的重力参数。
     *
     * @param blocksPerTick2 重力加速度
     */
    void setGravity(double blocksPerTick2);

    /**
     * 设置台阶越过阈值。
     *
     * <p>副作用：修改目标实体的台阶越过阈值。
     *
     * @param blocks 高度（方块）
     */
    void setStepHeight(double blocks);

    /**
     * 设置是否阻挡玩家移动。
     *
     * <p>副作用：修改目标实体对玩家移动的阻挡标记。
     *
     * @param blocks true 则阻挡玩家进入该 VE
     */
    void setBlocksPlayers(boolean blocks);
}
