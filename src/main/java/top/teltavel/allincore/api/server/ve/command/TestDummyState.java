/*
 * Holds one dummy's runtime data: its fixed config, its world key, a private copy of its position,
 * and live health seeded from the config's starting value. Health is volatile so a write is
 * visible to other threads, and the dying flag lets only one caller win the move into death.
 */
package top.teltavel.allincore.api.server.ve.command;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * 假人状态：配置 + 所在世界 + 坐标 + 当前血量 + 是否正在死亡。
 */
public final class TestDummyState {

    @NotNull
    private final TestDummyConfig config;
    @NotNull
    private final String worldKey;
    private final double @NotNull [] position;
    private volatile long hp;
    private final AtomicBoolean dying = new AtomicBoolean(false);

    public TestDummyState(@NotNull TestDummyConfig config, @NotNull String worldKey,
                          double @NotNull [] position) {
        this.config = config;
        this.worldKey = worldKey;
        // Cloned so later changes to the caller's array don't move the stored position.
        this.position = position.clone();
        this.hp = config.hp();
    }

    /**
     * 取假人配置。
     *
     * @return 假人配置
     */
    @NotNull
    public TestDummyConfig config() {
        return this.config;
    }

    /**
     * 取假人所在世界的 key。
     *
     * @return 假人所在世界的 key
     */
    @NotNull
    public String worldKey() {
        return this.worldKey;
    }

    /**
     * 取假人坐标（每次取值防御性拷贝，外部改动不影响存储）。
     *
     * @return 坐标拷贝 {x,y,z}
     */
    public double @NotNull [] position() {
        return this.position.clone();
    }

    /**
     * 取假人当前血量。
     *
     * @return 当前血量
     */
    public long hp() {
        return this.hp;
    }

    /**
     * 设置假人血量。
     *
     * @param hp 新血量
     */
    public void setHp(long hp) {
        this.hp = hp;
    }

    /**
     * 标记进入死亡状态，重复标记原子拦截。
     *
     * @return 首次标记成功（false = 已在死亡中，本次忽略）
     */
    public boolean markDying() {
        // Returns true only on the first call; nothing here clears the flag, so every later call
        // returns false.
        return this.dying.compareAndSet(false, true);
    }

    /**
     * 是否正在死亡中。
     *
     * @return 是否正在死亡中
     */
    public boolean isDying() {
        return this.dying.get();
    }
}
