package top.teltavel.allincore.api.server.ve.facade;

/**
 * 可移植交互类型。纯枚举、无平台类型。
 */
public enum VeInteractionType {

    /** 左键交互。 */
    LEFT,

    /** 右键交互。 */
    RIGHT,

    /** 攻击。 */
    ATTACK
}
