package top.teltavel.allincore.api.server.ve.facade;

/** 交互类型。 */
public enum InteractType {

    /** 左击。 */
    LEFT,

    /** 右击。 */
    RIGHT,

    /** 攻击。 */
    ATTACK
}
