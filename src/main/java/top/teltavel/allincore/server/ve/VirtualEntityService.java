package top.teltavel.allincore.server.ve;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import top.teltavel.allincore.api.server.ve.archetype.VeArchetypeRegistry;
import top.teltavel.allincore.api.server.ve.command.VeCommand;
import top.teltavel.allincore.api.server.ve.command.VeCommandHandler;
import top.teltavel.allincore.api.server.ve.facade.InteractType;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApiHolder;
import top.teltavel.allincore.platform.server.api.ServerPlatform;
import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * VE 模块的启动入口：宿主创建它、{@link #enable()}、每个服务器 tick 调一次 {@link #tick()}（每秒 20 次），
 * 关服时 {@link #disable()}。
 *
 * <p>线程：全部调用都在服务器主线程上。
 */
public final class VirtualEntityService {

    private final SimpleVeArchetypeRegistry archetypes = new SimpleVeArchetypeRegistry();
    private final VirtualEntityManager manager;

    public VirtualEntityService(@NotNull ServerPlatform platform) {
        this.manager = new VirtualEntityManager(platform, archetypes);
    }

    /** 启用：把运行时注入 {@link VirtualEntityApiHolder}。 */
    public void enable() {
        VirtualEntityApiHolder.set(manager);
    }

    /** 推进全部 VE 一 tick。 */
    public void tick() {
        manager.tick();
    }

    /**
     * 执行一条 {@code /ve} 命令。
     *
     * @param player 执行玩家
     * @param sink   回显通道
     * @param args   {@code /ve} 之后的参数
     */
    public void command(@NotNull ServerPlayer player, @NotNull VeCommandHandler.MessageSink sink,
                        @NotNull String @NotNull [] args) {
        VeCommand.execute(player, sink, args);
    }

    /**
     * 玩家点击了某个 VE：转交其 {@code onClick} 回调；VE 不存在时忽略。
     *
     * @param veId   被点击的 VE
     * @param player 点击玩家
     * @param type   交互类型
     * @param x 命中点 X
     * @param y 命中点 Y
     * @param z 命中点 Z
     */
    public void click(@NotNull UUID veId, @NotNull UUID player, @NotNull InteractType type,
                      double x, double y, double z) {
        ManagedVirtualEntity ve = (ManagedVirtualEntity) manager.get(veId);
        if (ve != null) {
            ve.click(new VeClickEvent(player, type, x, y, z));
        }
    }

    /** 蓝图注册表：外部插件在此登记 {@code VeArchetype}。 */
    public @NotNull VeArchetypeRegistry archetypes() {
        return archetypes;
    }

    /** 停用：以原因 {@code disable} 销毁全部 VE，并清空 holder。 */
    public void disable() {
        manager.despawnAll(ManagedVirtualEntity.REASON_DISABLE);
        VirtualEntityApiHolder.clear();
    }
}
