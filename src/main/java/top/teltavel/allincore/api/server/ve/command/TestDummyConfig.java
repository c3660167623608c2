/*
 * Holds a dummy's starting health and its invincibility and auto-respawn flags, rejecting a
 * non-positive health at construction so every dummy starts alive.
 */
package top.teltavel.allincore.api.server.ve.command;

/**
 * 假人配置值对象（纯 JVM，无 MC API）：起始血量、免疫、死后自动复活。
 */
public final class TestDummyConfig {

    private final long hp;
    private final boolean invincible;
    private final boolean respawn;

    public TestDummyConfig(long hp, boolean invincible, boolean respawn) {
        // Zero is rejected too, so a new dummy never begins already dead.
        if (hp <= 0) {
            throw new IllegalArgumentException("假人血量须为正：" + hp);
        }

        this.hp = hp;
        this.invincible = invincible;
        this.respawn = respawn;
    }

    public long hp() {
        return this.hp;
    }

    public boolean invincible() {
        return this.invincible;
    }

    public boolean respawn() {
        return this.respawn;
    }
}
