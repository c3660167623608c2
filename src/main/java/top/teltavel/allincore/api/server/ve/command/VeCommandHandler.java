package top.teltavel.allincore.api.server.ve.command;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import top.teltavel.allincore.api.server.ve.facade.ColliderMode;
import top.teltavel.allincore.api.server.ve.facade.HitEvent;
import top.teltavel.allincore.api.server.ve.facade.ProximityEvent;
import top.teltavel.allincore.api.server.ve.facade.ThrowOptions;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApi;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApiHolder;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;
import top.teltavel.allincore.platform.server.api.ServerEntity;
import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * {@code /ve} 子命令的<strong>平台无关</strong>处理逻辑。
 *
 * <p>命令实现只负责提供 {@link MessageSink}（确认/帮助回显）与目标玩家/实体，这里负责调用外观并回话。
 *
 * <p>所有方法都通过静态 {@link VirtualEntityApiHolder} 取外观，未就绪时回话并跳过。
 */
public final class VeCommandHandler {

    /**
     * Private constructor, so the class is used only through its static command entry points.
     */
    private VeCommandHandler() {
    }

    /**
     * 把预览实体附着到目标实体（{@code /ve attach <ve-id> <uuid>}）。
     *
     * @param sink       回显通道
     * @param veId       预览实体 id
     * @param targetUuid 目标实体 UUID
     */
    public static void attach(@NotNull MessageSink sink, @NotNull UUID veId, @NotNull UUID targetUuid) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        VirtualEntityHandle handle = api.get(veId);
        if (handle == null) {
            sink.send("§c[ve] 未知虚拟实体：" + veId);
            return;
        }
        // 构造一个仅持有 uuid 的占位 ServerEntity 作附着锚点。
        ServerEntity placeholder = ServerEntity.of(targetUuid, "minecraft:entity",
                PLACEHOLDER_WORLD, "target");
        // The anchor is a placeholder holding only the target UUID, a generic entity type and the
        // fixed overworld key, so the target's real world and type are not looked up here.
        handle.attachTo(placeholder, null);
        sink.send("§a[ve] 已附着 §f" + veId + " §7→ §f" + targetUuid);
    }

    /**
     * 解除附着（{@code /ve detach <ve-id>}）。
     *
     * @param sink 回显通道
     * @param veId 预览实体 id
     */
    public static void detach(@NotNull MessageSink sink, @NotNull UUID veId) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        VirtualEntityHandle handle = api.get(veId);
        if (handle == null) {
            sink.send("§c[ve] 未知虚拟实体：" + veId);
            return;
        }
        handle.detach();
        sink.send("§a[ve] 已解除附着 §f" + veId);
    }

    /**
     * 把预览实体交由指定玩家接管（{@code /ve possess <ve-id>}）。
     *
     * @param sink   回显通道
     * @param veId   预览实体 id
     * @param player 接管玩家
     */
    public static void possess(@NotNull MessageSink sink, @NotNull UUID veId, @NotNull ServerPlayer player) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        VirtualEntityHandle handle = api.get(veId);
        if (handle == null) {
            sink.send("§c[ve] 未知虚拟实体：" + veId);
            return;
        }
        handle.possessBy(player);
        sink.send("§a[ve] 已接管 §f" + veId + " §7（输入回路见后续平台子阶段）");
    }

    /**
     * 解除接管（{@code /ve release <ve-id>}）。
     *
     * @param sink 回显通道
     * @param veId 预览实体 id
     */
    public static void release(@NotNull MessageSink sink, @NotNull UUID veId) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        VirtualEntityHandle handle = api.get(veId);
        if (handle == null) {
            sink.send("§c[ve] 未知虚拟实体：" + veId);
            return;
        }
        handle.release();
        sink.send("§a[ve] 已解除接管 §f" + veId);
    }

    /**
     * 从玩家当前位置与朝向发射一枚抛射物（{@code /ve throw <model> [speed]}）。
     *
     * @param sink    回显通道
     * @param modelId 模型资源 id（如 {@code effect/spark}）
     * @param shooter 发射玩家
     * @param speed   初速度（须为正）
     */
    public static void throwProjectile(@NotNull MessageSink sink, @NotNull String modelId,
                                       @NotNull ServerPlayer shooter, double speed) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // Service readiness is checked before speed, so on an unready server that message comes
        // first; zero and negative speeds are rejected.
        if (speed <= 0.0) {
            sink.send("§c[ve] 速率须为正：" + speed);
            return;
        }
        try {
            // Any exception from throwFrom, such as one for an unusable model id, becomes a chat
            // message and does not reach the command.
            VirtualEntityHandle handle = api.throwFrom(modelId, shooter, ThrowOptions.ofSpeed(speed));
            sink.send("§a[ve] 已发射抛射物 §f" + handle.id() + " §7model=" + modelId
                    + String.format(" speed=%.2f", speed));
        } catch (Exception e) {
            sink.send("§c[ve] 发射失败：" + msgOf(e));
        }
    }

    /** {@code /ve preset <name>} 可用的预设名。 */
    public static final String[] PRESET_NAMES = {"arrow", "cannonball", "piercing", "heavy"};

    /**
     * {@code /ve preset <name>}：从玩家当前位置按具名抛射物预设发射，命中时回吐命中点与被命中实体。
     * 预设差异经各自独立的 {@link ThrowOptions} 入参体现（speed / gravity / damage / maxRange / lifetime / dieOnHit）。
     *
     * @param sink    回显通道
     * @param name    预设名（{@link #PRESET_NAMES} 之一，大小写不敏感）
     * @param shooter 发射玩家
     */
    public static void preset(@NotNull MessageSink sink, @NotNull String name, @NotNull ServerPlayer shooter) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // Every preset uses this one model; presets differ only in their ThrowOptions.
        String model = "effect/spark";
        ThrowOptions opts;
        // Locale.ROOT keeps the case mapping locale-independent; under a Turkish locale "PIERCING"
        // would otherwise lowercase to a dotless i and miss its case.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "arrow":
                // Case labels must stay in step with PRESET_NAMES and with the list in the default
                // message.
                opts = ThrowOptions.ofSpeed(30.0).damage(2).maxRange(60.0).lifetime(100);
                break;
            case "cannonball":
                opts = ThrowOptions.ofSpeed(18.0).gravity(20.0).damage(8).maxRange(80.0).lifetime(120);
                break;
            case "piercing":
                // piercing sets no maxRange, so it keeps the ThrowOptions default, and it passes
                // dieOnHit(false).
                opts = ThrowOptions.ofSpeed(25.0).damage(6).dieOnHit(false).lifetime(80);
                break;
            case "heavy":
                opts = ThrowOptions.ofSpeed(12.0).gravity(30.0).damage(12).maxRange(50.0).lifetime(120);
                break;
            default:
                sink.send("§c[ve] 未知预设：" + name + "（可用：arrow / cannonball / piercing / heavy）");
                return;
        }
        try {
            VirtualEntityHandle handle = api.throwFrom(model, shooter, opts);
            // 命中时回吐命中点与被命中实体。
            handle.onHit(ev -> {
                // hitPoint is read as x, y, z, so it must have at least three elements.
                double[] p = ev.hitPoint();
                String target = ev.isVirtualEntity()
                        ? "虚拟实体 " + ev.targetId()
                        : "真实实体 " + ev.targetEntityUuid();
                sink.send(String.format("§e[ve] 预设 %s 命中 %s §7于 (%.1f, %.1f, %.1f)",
                        name, target, p[0], p[1], p[2]));
            });
            sink.send("§a[ve] 已发射预设抛射物 §f" + name + " §7id=" + handle.id() + "（命中时回吐信息）");
        } catch (Exception e) {
            sink.send("§c[ve] 预设发射失败：" + msgOf(e));
        }
    }

    /** {@code /ve pickup} 生成的拾取道具标签。 */
    public static final String PICKUP_TAG = "ve-pickup";

    /** 拾取判定半径（格）。 */
    private static final double PICKUP_TRIGGER_RADIUS = 1.0;

    /** 拾取道具网格间距（格）。 */
    private static final double PICKUP_GRID_SPACING = 3.0;

    /** 拾取道具相对玩家沿 +X 的最小偏移（格），大于拾取判定半径，生成时不会立即触发。 */
    private static final double PICKUP_SPAWN_MIN_DISTANCE = 3.0;

    /**
     * {@code /ve pickup}：在玩家旁按网格生成 n 个可拾取道具，并对每个挂 {@link ProximityEvent}
     * 监听（{@code inside=true}），玩家走到 1 格内才触发"拾取"。
     *
     * <p>道具不生成在玩家身上（否则即刻被捡）：先沿 +X 偏移 {@link #PICKUP_SPAWN_MIN_DISTANCE}，
     * 再按正方形网格散布。
     *
     * @param sink    回显通道
     * @param player  调用玩家（取世界与当前位置作为生成中心）
     * @param count   生成道具数量（≥ 1）
     * @param modelId 模型资源 id
     */
    public static void pickup(@NotNull MessageSink sink, @NotNull ServerPlayer player, int count,
                              @NotNull String modelId) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // Zero or negative counts are rejected before anything spawns.
        if (count <= 0) {
            sink.send("§c[ve] 拾取道具数量须为正：" + count);
            return;
        }
        String worldKey = player.world();
        double[] center = player.position();
        try {
            int created = 0;
            for (int i = 0; i < count; i++) {
                // count is passed on every call so all indices share the same grid side.
                double[] pos = pickupGridPos(center, i, count);
                final VirtualEntityHandle pickup = api.spawn(
                        VirtualEntitySpec.builder(modelId, worldKey).position(pos[0], pos[1], pos[2])
                                .addTag(PICKUP_TAG)
                                .build());
                // inside=true：进入半径即触发拾取。
                // With radius 1.0 and inside=true the listener fires once the player is within 1
                // block; the lambda captures this iteration's handle, so each item triggers its
                // own pickup.
                pickup.onProximity(PICKUP_TRIGGER_RADIUS, true, ev -> onPickup(sink, pickup, modelId));
                created++;
            }
            sink.send("§a[ve] 已生成 §f" + created + " §a个可拾取道具（model=" + modelId + " tag=" + PICKUP_TAG
                    + "），生成在远处，走到 1 格内才会平躺升天被拾取");
        } catch (Exception e) {
            sink.send("§c[ve] 生成拾取道具失败：" + msgOf(e));
        }
    }

    /**
     * {@code /ve pickup-clear}：按 tag 一次性卸除全部 {@link #PICKUP_TAG} 拾取道具。
     *
     * @param sink 回显通道
     */
    public static void pickupClear(@NotNull MessageSink sink) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // The count is read before despawnByTag, so the message reports how many items carried the
        // tag at that moment.
        int count = api.byTag(PICKUP_TAG).size();
        if (count == 0) {
            sink.send("§e[ve] 当前没有拾取道具可清理");
            return;
        }
        // The empty case has already returned, so this runs only when at least one tagged item
        // exists.
        api.despawnByTag(PICKUP_TAG);
        sink.send("§a[ve] 已清理 §f" + count + " §a个拾取道具");
    }

    /**
     * 拾取命中：回话提示，并开始该道具的拾取序列。
     */
    private static void onPickup(@NotNull MessageSink sink, @NotNull VirtualEntityHandle pickup,
                                 @NotNull String modelId) {
        sink.send("§a已拾取 §f" + modelId);
        // Runs each time the proximity listener fires, on the item that triggered it.
        pickup.beginPickupSequence();
    }

    /**
     * 算第 idx 个拾取道具的正方形网格位置：从玩家位置沿 +X 推 {@link #PICKUP_SPAWN_MIN_DISTANCE}，
     * 再按网格在水平面内铺开。Y 取玩家当前位置高度。
     *
     * @param center 生成中心（玩家坐标）
     * @param idx    道具序号（0 起算）
     * @param count  道具总数（决定网格边长）
     * @return 该道具中心 [x,y,z]
     */
    private static double @NotNull [] pickupGridPos(final double @NotNull [] center, final int idx, final int count) {
        // The grid is side by side with side = ceil(sqrt(count)), so every item fits; for count 5,
        // side is 3 and the second row holds two items.
        final int side = (int) Math.ceil(Math.sqrt(count));
        // Items fill row by row: idx 4 with side 3 lands at row 1, col 1.
        final int row = idx / side;
        final int col = idx % side;
        // X starts PICKUP_SPAWN_MIN_DISTANCE ahead and only grows with col, so every item is at
        // least 3 blocks away, beyond the 1-block trigger radius; col 1 gives center x + 6.
        final double px = center[0] + PICKUP_SPAWN_MIN_DISTANCE + col * PICKUP_GRID_SPACING;
        // Rows are shifted by side / 2.0 around the player's Z; with side 3, rows 0 to 2 sit at
        // -4.5, -1.5 and +1.5 blocks.
        final double pz = center[2] + (row - side / 2.0) * PICKUP_GRID_SPACING;
        // Y is copied from the player, so every item spawns at the player's height.
        return new double[]{px, center[1], pz};
    }

    /**
     * 经 {@link VirtualEntityHandle#motion()} 设置速度。
     */
    public static void moveVelocity(@NotNull MessageSink sink, @NotNull UUID veId, double vx, double vy, double vz) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.motion().setVelocity(vx, vy, vz);
            sink.send(String.format("§a[ve] §f%s §7速度已设为 (%.2f, %.2f, %.2f)", veId, vx, vy, vz));
        } catch (Exception e) {
            sink.send("§c[ve] 设置速度失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#motion()} 以给定速率移动到目标位置。
     */
    public static void moveTo(@NotNull MessageSink sink, @NotNull UUID veId, double x, double y, double z,
                              double speed) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.motion().moveTo(x, y, z, speed);
            sink.send(String.format("§a[ve] §f%s §7朝 (%.2f, %.2f, %.2f) 移动，速率 %.2f",
                    veId, x, y, z, speed));
        } catch (Exception e) {
            sink.send("§c[ve] 设置移动失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#motion()} 朝向目标位置。
     */
    public static void moveLookAt(@NotNull MessageSink sink, @NotNull UUID veId, double x, double y, double z) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.motion().lookAt(x, y, z);
            sink.send(String.format("§a[ve] §f%s §7已朝向 (%.2f, %.2f, %.2f)", veId, x, y, z));
        } catch (Exception e) {
            sink.send("§c[ve] 设置朝向失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#motion()} 停止运动。
     */
    public static void moveStop(@NotNull MessageSink sink, @NotNull UUID veId) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.motion().stop();
            sink.send("§a[ve] §f" + veId + " §7已停止运动");
        } catch (Exception e) {
            sink.send("§c[ve] 停止运动失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#animation()} 以蒙太奇方式播放一段动画。
     *
     * @param sink   回显通道
     * @param veId   预览实体 id
     * @param animId 动画 id
     * @param speed  播放速率
     */
    public static void animPlay(@NotNull MessageSink sink, @NotNull UUID veId, @NotNull String animId, float speed) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            // DEFAULT_BLEND is shared by play, persist and stop, so all transitions use the same
            // 0.2 blend.
            handle.animation().playMontage(animId, speed, DEFAULT_BLEND);
            sink.send(String.format("§a[ve] §f%s §7播放动画 §f%s §7速率 %.2f", veId, animId, speed));
        } catch (Exception e) {
            sink.send("§c[ve] 播放动画失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#animation()} 为指定持久层设置循环动画。
     *
     * @param sink   回显通道
     * @param veId   预览实体 id
     * @param layer  持久层名
     * @param animId 动画 id
     */
    public static void animPersist(@NotNull MessageSink sink, @NotNull UUID veId,
                                   @NotNull String layer, @NotNull String animId) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            // Persistent layers are set to loop (true) at speed 1.0.
            handle.animation().setPersistent(layer, animId, true, 1.0f, DEFAULT_BLEND);
            sink.send("§a[ve] §f" + veId + " §7持久层 §f" + layer + " §7已设为 §f" + animId);
        } catch (Exception e) {
            sink.send("§c[ve] 设置持久动画失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#animation()} 停止指定持久层。
     */
    public static void animStop(@NotNull MessageSink sink, @NotNull UUID veId, @NotNull String layer) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.animation().stopPersistent(layer, DEFAULT_BLEND);
            sink.send("§a[ve] §f" + veId + " §7已停止持久层 §f" + layer);
        } catch (Exception e) {
            sink.send("§c[ve] 停止持久动画失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置碰撞模式。
     *
     * @param sink 回显通道
     * @param veId 预览实体 id
     * @param mode 目标模式
     */
    public static void colliderMode(@NotNull MessageSink sink, @NotNull UUID veId,
                                    @NotNull ColliderMode mode) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setMode(mode);
            sink.send("§a[ve] §f" + veId + " §7碰撞模式已设为 §f" + mode);
        } catch (Exception e) {
            sink.send("§c[ve] 设置碰撞模式失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置生命值。
     *
     * @param sink 回显通道
     * @param veId 预览实体 id
     * @param hp   生命值
     */
    public static void colliderHp(@NotNull MessageSink sink, @NotNull UUID veId, int hp) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setHp(hp);
            sink.send("§a[ve] §f" + veId + " §7生命值已设为 §f" + hp);
        } catch (Exception e) {
            sink.send("§c[ve] 设置生命值失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置命中自毁标志。
     *
     * @param sink     回显通道
     * @param veId     预览实体 id
     * @param dieOnHit true 时命中即自毁
     */
    public static void colliderDieOnHit(@NotNull MessageSink sink, @NotNull UUID veId, boolean dieOnHit) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setDieOnHit(dieOnHit);
            sink.send("§a[ve] §f" + veId + " §7命中自毁已设为 §f" + dieOnHit);
        } catch (Exception e) {
            sink.send("§c[ve] 设置命中自毁失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置命中盒（偏移 + 半轴）。
     *
     * @param sink 回显通道
     * @param veId 预览实体 id
     * @param ox,oy,oz 相对实体锚点的局部偏移
     * @param hx,hy,hz 半轴长度
     */
    public static void colliderBox(@NotNull MessageSink sink, @NotNull UUID veId,
                                   double ox, double oy, double oz, double hx, double hy, double hz) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setBox(new double[]{ox, oy, oz}, new double[]{hx, hy, hz});
            sink.send(String.format("§a[ve] §f%s §7命中盒已设为 偏移(%.2f, %.2f, %.2f) 半轴(%.2f, %.2f, %.2f)",
                    veId, ox, oy, oz, hx, hy, hz));
        } catch (Exception e) {
            sink.send("§c[ve] 设置命中盒失败：" + msgOf(e));
        }
    }

    /**
     * 对预览实体施加伤害，同 {@link #damage}。
     *
     * @param sink   回显通道
     * @param veId   预览实体 id
     * @param amount 伤害量（正整数）
     */
    public static void colliderDamage(@NotNull MessageSink sink, @NotNull UUID veId, int amount) {
        // Delegates so this route shares damage's checks, order and messages.
        damage(sink, veId, amount);
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置重力（贴地）开关。
     *
     * @param sink    回显通道
     * @param veId    预览实体 id
     * @param gravity true = 贴地
     */
    public static void colliderGravity(@NotNull MessageSink sink, @NotNull UUID veId, boolean gravity) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setGrounded(gravity);
            sink.send("§a[ve] §f" + veId + " §7重力已设为 §f" + gravity);
        } catch (Exception e) {
            sink.send("§c[ve] 设置重力失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置跨台阶高度。
     *
     * @param sink       回显通道
     * @param veId       预览实体 id
     * @param stepHeight 跨台阶高度
     */
    public static void colliderStep(@NotNull MessageSink sink, @NotNull UUID veId, double stepHeight) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setStepHeight(stepHeight);
            sink.send(String.format("§a[ve] §f%s §7跨台阶高度已设为 §f%.2f", veId, stepHeight));
        } catch (Exception e) {
            sink.send("§c[ve] 设置跨台阶高度失败：" + msgOf(e));
        }
    }

    /**
     * 经 {@link VirtualEntityHandle#collider()} 设置是否阻挡玩家。
     *
     * @param sink   回显通道
     * @param veId   预览实体 id
     * @param blocks true = 阻挡玩家
     */
    public static void colliderBlocksPlayers(@NotNull MessageSink sink, @NotNull UUID veId, boolean blocks) {
        VirtualEntityHandle handle = handle(sink, veId);
        if (handle == null) {
            return;
        }
        try {
            handle.collider().setBlocksPlayers(blocks);
            sink.send("§a[ve] §f" + veId + " §7玩家阻挡已设为 §f" + blocks);
        } catch (Exception e) {
            sink.send("§c[ve] 设置玩家阻挡失败：" + msgOf(e));
        }
    }

    /** {@code /ve collider spawn <model> <preset>} 可用的预设名。 */
    public static final String[] COLLIDER_PRESET_NAMES = {"hit", "damageable", "gravity", "blocking", "rotating"};

    /**
     * {@code /ve collider spawn}：在玩家视线水平前方 3 格处生成一个 collider 演示实体并按预设配置碰撞。
     * 演示实体 tag 为 {@link #COLLIDER_DEMO_TAG}，由 {@link #spawnColliderClear} 一次性清理。
     *
     * <p>Y 取玩家当前位置高度（{@code gravity} 额外抬高 4 格）。各预设：
     * <ul>
     *   <li>{@code hit} —— {@code ACTIVE_HIT} 小命中盒，命中不自毁。</li>
     *   <li>{@code damageable} —— {@code DAMAGEABLE}，HP 10。</li>
     *   <li>{@code gravity} —— 开启贴地。</li>
     *   <li>{@code blocking} —— 阻挡玩家。</li>
     *   <li>{@code rotating} —— 长方体 half=(0.4,0.5,1.2) + {@code ACTIVE_HIT} + 45° yaw。</li>
     * </ul>
     *
     * @param sink    回显通道
     * @param player  生成玩家（取世界与视线方向作为生成中心）
     * @param modelId 模型资源 id
     * @param preset  预设名（{@link #COLLIDER_PRESET_NAMES} 之一，大小写不敏感）
     */
    public static void spawnCollider(@NotNull MessageSink sink, @NotNull ServerPlayer player,
                                     @NotNull String modelId, @NotNull String preset) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // The preset is lowercased once here because colliderDemoPos and configureColliderPreset
        // both compare against lowercase literals.
        String key = preset.toLowerCase(Locale.ROOT);
        String worldKey = player.world();
        // The position is computed before the preset is validated, so an unknown preset still
        // spawns briefly at this spot.
        double[] pos = colliderDemoPos(player, key);
        try {
            VirtualEntityHandle handle = api.spawn(VirtualEntitySpec.builder(modelId, worldKey)
                    .position(pos[0], pos[1], pos[2])
                    .addTag(COLLIDER_DEMO_TAG)
                    .build());
            // The entity is spawned first because configuration needs a live handle; a false
            // result means it must be removed at once.
            if (!configureColliderPreset(sink, api, handle, key)) {
                // 预设非法：移除刚生成的实体，避免留下孤儿实体。
                handle.despawn();
                return;
            }
            sink.send("§a[ve] 已生成 collider 演示 §f" + key + " §7id=" + handle.id()
                    + "（model=" + modelId + " tag=" + COLLIDER_DEMO_TAG + "）");
        } catch (Exception e) {
            sink.send("§c[ve] 生成 collider 演示失败：" + msgOf(e));
        }
    }

    /**
     * {@code /ve collider spawn clear}：按 tag 一次性卸除全部 {@link #COLLIDER_DEMO_TAG} 的 collider 演示实体。
     *
     * @param sink 回显通道
     */
    public static void spawnColliderClear(@NotNull MessageSink sink) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        int count = api.byTag(COLLIDER_DEMO_TAG).size();
        if (count == 0) {
            sink.send("§e[ve] 当前没有 collider 演示可清理");
            return;
        }
        api.despawnByTag(COLLIDER_DEMO_TAG);
        sink.send("§a[ve] 已清理 §f" + count + " §a个 collider 演示");
    }

    /**
     * 按预设给刚生成的演示实体配置碰撞。
     *
     * @return true 已配置；false 预设非法（调用方移除该实体）。
     */
    private static boolean configureColliderPreset(@NotNull MessageSink sink, @NotNull VirtualEntityApi api,
                                                   @NotNull VirtualEntityHandle handle, @NotNull String preset) {
        // preset must already be lowercase; these cases must stay in step with
        // COLLIDER_PRESET_NAMES and with the list in the default message.
        switch (preset) {
            case "hit":
                // ACTIVE_HIT：命中时回吐信息，命中不自毁。
                handle.collider().setBox(zero3(), uniform(COLLIDER_DEMO_HALF));
                handle.collider().setMode(ColliderMode.ACTIVE_HIT);
                handle.collider().setDieOnHit(false);
                handle.onHit(ev -> sink.send("§e[ve] 演示命中盒命中 " + describeTarget(ev)));
                return true;
            case "damageable":
                // DAMAGEABLE：HP 10，受伤时回吐伤害与剩余 HP。
                handle.collider().setBox(zero3(), uniform(COLLIDER_DEMO_HALF));
                handle.collider().setMode(ColliderMode.DAMAGEABLE);
                handle.collider().setHp(COLLIDER_DEMO_HP);
                handle.onDamaged(ev -> sink.send("§e[ve] 演示受伤盒受到 " + ev.amount()
                        + " 点伤害，剩余 HP " + ev.remainingHp()));
                return true;
            case "gravity":
                // 生成位置已抬高（见 colliderDemoPos），这里开启贴地。
                handle.collider().setBox(zero3(), uniform(COLLIDER_DEMO_HALF));
                handle.collider().setGrounded(true);
                return true;
            case "blocking":
                // 以该命中盒为阻挡几何阻挡玩家。
                handle.collider().setBox(zero3(), uniform(COLLIDER_DEMO_HALF));
                handle.collider().setBlocksPlayers(true);
                return true;
            case "rotating":
                // 长方体命中盒（X 半轴 0.4 / Z 半轴 1.2）叠 45° yaw，命中不自毁，可反复验证旋转作用到命中盒。
                handle.collider().setBox(zero3(),
                        new double[]{COLLIDER_ROTATING_HALF_X, COLLIDER_DEMO_HALF, COLLIDER_ROTATING_HALF_Z});
                handle.collider().setMode(ColliderMode.ACTIVE_HIT);
                handle.collider().setDieOnHit(false);
                // The full box is 0.8 x 1.0 x 2.4; the 45-degree yaw is applied by id after the
                // box and mode are set.
                api.applyRotation(handle.id(), COLLIDER_ROTATING_YAW, 0.0f);
                handle.onHit(ev -> sink.send("§e[ve] 演示旋转盒命中 " + describeTarget(ev)));
                return true;
            default:
                sink.send("§c[ve] 未知 collider 预设：" + preset + "（可用：hit / damageable / gravity / blocking / rotating）");
                return false;
        }
    }

    /** 把命中去向格式化为可读片段（虚拟实体 id / 真实实体 UUID 与命中点）。 */
    @NotNull
    private static String describeTarget(@NotNull HitEvent ev) {
        double[] p = ev.hitPoint();
        String target = ev.isVirtualEntity()
                ? "虚拟实体 " + ev.targetId()
                : "真实实体 " + ev.targetEntityUuid();
        return String.format("%s §7于 (%.1f, %.1f, %.1f)", target, p[0], p[1], p[2]);
    }

    /** {@code damageable} 预设演示用 HP。 */
    private static final int COLLIDER_DEMO_HP = 10;

    /**
     * collider 演示实体生成位置：玩家视线水平方向前方 {@link #COLLIDER_DEMO_FORWARD} 格处，Y 取玩家脚下高度；
     * 预设 {@code gravity} 再抬高 4 格。
     */
    private static double @NotNull [] colliderDemoPos(@NotNull ServerPlayer player, @NotNull String preset) {
        double[] eye = player.eyePosition();
        double[] dir = player.lookDirection();
        // 视线方向投影到水平面后归一；水平分量过小（直视上下）时退化为 +Z。
        double hx = dir[0];
        double hz = dir[2];
        // len is the length of the look vector in the XZ plane; looking straight up or down makes
        // it near zero.
        double len = Math.sqrt(hx * hx + hz * hz);
        // The 1.0E-6 guard avoids dividing by a near-zero length; below it the demo is placed
        // along +Z.
        if (len > 1.0E-6) {
            hx /= len;
            hz /= len;
        } else {
            hx = 0.0;
            hz = 1.0;
        }
        // For a look direction of (0.6, -0.8, 0), the horizontal part normalises to (1, 0), so the
        // entity lands 3 blocks along +X from the eye whatever the pitch.
        double x = eye[0] + hx * COLLIDER_DEMO_FORWARD;
        double z = eye[2] + hz * COLLIDER_DEMO_FORWARD;
        double[] foot = player.position();
        // Height comes from the feet, not the eye, so the demo sits level with the player's
        // footing.
        double y = foot[1];
        // This comparison is case-sensitive and relies on the caller passing the lowercased key.
        if ("gravity".equals(preset)) {
            y += 4.0; // 重力预设抬高生成，以演示下落贴地
        }
        return new double[]{x, y, z};
    }

    /** collider 演示实体距玩家的水平前方距离（格）。 */
    private static final double COLLIDER_DEMO_FORWARD = 3.0;

    private static double @NotNull [] zero3() {
        return new double[]{0.0, 0.0, 0.0};
    }

    private static double @NotNull [] uniform(double half) {
        return new double[]{half, half, half};
    }

    /** {@code rotating} 预设命中盒的局部 X 半轴。 */
    private static final double COLLIDER_ROTATING_HALF_X = 0.4;

    /** {@code rotating} 预设命中盒的局部 Z 半轴。 */
    private static final double COLLIDER_ROTATING_HALF_Z = 1.2;

    /** {@code rotating} 预设叠加的 yaw（度）。 */
    private static final float COLLIDER_ROTATING_YAW = 45.0f;

    /** collider 演示实体统一 tag。 */
    public static final String COLLIDER_DEMO_TAG = "ve-collider-demo";

    /** collider 演示命中盒的统一半轴长度。 */
    private static final double COLLIDER_DEMO_HALF = 0.5;

    /** 动画切换的默认混合时长。 */
    private static final float DEFAULT_BLEND = 0.2f;

    /** 占位目标实体使用的世界。 */
    private static final String PLACEHOLDER_WORLD = "minecraft:overworld";

    /**
     * {@code /ve damage <ve-id> <amount>}：经 {@link VirtualEntityApi#damage} 对预览实体施加伤害。
     *
     * @param sink   回显通道
     * @param veId   预览实体 id
     * @param amount 伤害量（正整数）
     */
    public static void damage(@NotNull MessageSink sink, @NotNull UUID veId, int amount) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // Checks run in order: service ready, id known, amount positive; an unknown id with a zero
        // amount reports the unknown id.
        if (api.get(veId) == null) {
            sink.send("§c[ve] 未知虚拟实体：" + veId);
            return;
        }
        if (amount <= 0) {
            sink.send("§c[ve] 伤害量须为正：" + amount);
            return;
        }
        try {
            api.damage(veId, amount, null);
            sink.send("§a[ve] 已对 §f" + veId + " §a施加 §f" + amount + " §a点伤害");
        } catch (Exception e) {
            sink.send("§c[ve] 施加伤害失败：" + msgOf(e));
        }
    }

    /** 按 id 取句柄，未知或外观未就绪时回话并返回 null。 */
    @Nullable
    private static VirtualEntityHandle handle(@NotNull MessageSink sink, @NotNull UUID veId) {
        // Both failure paths send their own message, so callers only return on null.
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return null;
        }
        VirtualEntityHandle handle = api.get(veId);
        if (handle == null) {
            sink.send("§c[ve] 未知虚拟实体：" + veId);
        }
        return handle;
    }

    /** 取异常消息，无消息时退化为类名。 */
    private static String msgOf(@NotNull Exception e) {
        // Falls back to the simple class name so an exception thrown without a message still shows
        // something readable.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /** 取外观，未就绪时向 sink 回话并返回 null。 */
    @Nullable
    private static VirtualEntityApi api(@NotNull MessageSink sink) {
        // The holder is read on every call, never cached, so a command run after the service
        // becomes ready succeeds without any reset here.
        VirtualEntityApi api = VirtualEntityApiHolder.get();
        if (api == null) {
            sink.send("§c[ve] 虚拟实体服务未就绪，请等服务器启动完成");
        }
        return api;
    }

    /** 命令回显通道的最小抽象。 */
    @FunctionalInterface
    public interface MessageSink {
        /**
         * Messages arrive with section-sign colour codes already embedded.
         */
        void send(@NotNull String message);
    }
}
