/*
 * 替身（stand-in）：控制台玩家，代替真实游戏服务器的在线玩家，只供本地运行与测试，不进 jar。
 */
package stub;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import top.teltavel.allincore.platform.server.api.ServerPlayer;

/** 控制台玩家：站在 (0, 0, 0)，初始朝 +Z；{@code tp} / {@code look} 改它的位置与视线。 */
public final class StubPlayer extends StubPlatform.Entity implements ServerPlayer {

    private float yaw;
    private float pitch;

    StubPlayer() {
        super("minecraft:player", "Console", 0, 0, 0, 1.62, true, 20);
    }

    /** 传送到 (x, y, z)。 */
    public void teleport(double x, double y, double z) {
        // Coordinates are set as given, with no terrain or collision check.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** 设视线：yaw 0 朝 +Z、yaw 90 朝 -X，pitch 为负时向上看（度）。 */
    public void look(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    boolean isPlayer() {
        return true;
    }

    @Override
    public @NotNull UUID uuid() {
        return uuid;
    }

    @Override
    public @NotNull String typeId() {
        return typeId;
    }

    @Override
    public @NotNull String world() {
        // Always the single stub world, whatever coordinates teleport sets.
        return StubPlatform.WORLD;
    }

    @Override
    public @NotNull String name() {
        return name;
    }

    @Override
    public double @NotNull [] position() {
        return new double[]{x, y, z};
    }

    @Override
    public double @NotNull [] eyePosition() {
        return new double[]{x, y + eyeHeight, z};
    }

    @Override
    public double @NotNull [] lookDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        return new double[]{-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad),
                Math.cos(yawRad) * Math.cos(pitchRad)};
    }
}
