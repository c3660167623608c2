package top.teltavel.allincore.api.server.ve.command;

/**
 * 假人受击判定：把"免疫 + 扣血"收成无平台对象的决策。
 *
 * <p>{@code remainingAfter} 算出剩余血量，{@code reactionFor} 决定后续反馈，
 * {@code shouldRespawn} 决定是否复活。免疫或扣血量非正时不动血。
 */
public final class TestDummyLogic {

    private TestDummyLogic() {
    }

    /** 受击反馈决策。 */
    public enum Reaction {
        /** 剩余血量仍正。 */
        HURT,
        /** 剩余血量归零，致死。 */
        DIE
    }

    /**
     * 受击后的剩余血量（不低于 0）。
     *
     * @param invincible 是否免疫
     * @param currentHp  当前血量
     * @param amount     扣血量
     * @return 剩余血量；免疫或扣血量非正时为原血量，否则为 max(0, hp-amount)
     */
    public static long remainingAfter(boolean invincible, long currentHp, long amount) {
        // A negative amount counts as no damage, not healing, so hp never rises through this
        // method.
        if (invincible || amount <= 0) {
            return currentHp;
        }

        // The result is clamped before subtracting so it never goes below 0: hp 5 with amount 8
        // gives 0, not -3.
        if (amount >= currentHp) {
            return 0;
        }

        return currentHp - amount;
    }

    /**
     * 受击反馈决策（仅由剩余血量定）。
     *
     * @param remainingHp 受击结算后的剩余血量
     * @return 剩余血量仍正 = {@link Reaction#HURT}；否则 = {@link Reaction#DIE}
     */
    public static Reaction reactionFor(long remainingHp) {
        // Zero and any negative value both count as DIE.
        return remainingHp > 0 ? Reaction.HURT : Reaction.DIE;
    }

    /**
     * 是否应在死亡后自动复活。
     *
     * @param respawnConfigured 预设是否配置了 {@code respawn}
     * @param diedNaturally     本次是否由受击致死（{@link Reaction#DIE}）
     * @return 两者皆真方复活
     */
    public static boolean shouldRespawn(boolean respawnConfigured, boolean diedNaturally) {
        return respawnConfigured && diedNaturally;
    }
}
