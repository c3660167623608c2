package top.teltavel.allincore.api.server.ve.facade;

/**
 * 碰撞体模式。
 */
public enum ColliderMode {

    /** 主动命中：主动造成碰撞伤害。 */
    ACTIVE_HIT,

    /** 可受击：被命中后扣 HP。 */
    DAMAGEABLE,

    /** 以上皆是：既能主动造成碰撞伤害，又能被攻击扣 HP。 */
    BOTH
}
