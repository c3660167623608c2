package top.teltavel.allincore.api.server.ve.facade;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * 虚拟实体受击事件视图。
 *
 * <p>描述可受击碰撞体（{@link ColliderMode#DAMAGEABLE} / {@link ColliderMode#BOTH}）被命中后的结果。
 */
public interface DamageEvent {

    /**
     * 实际生效的伤害值。
     *
     * <p>副作用：无。
     *
     * @return 生效伤害
     */
    int amount();

    /**
     * 伤害结算后的剩余 HP。
     *
     * <p>副作用：无。
     *
     * @return 剩余 HP
     */
    int remainingHp();

    /**
     * 来源实体 UUID；未知时为 null。
     *
     * <p>副作用：无。
     *
     * @return 来源实体 UUID，未知返回 null
     */
    @Nullable UUID sourceId();
}
