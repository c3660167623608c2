package top.teltavel.allincore.api.server.ve.command;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApi;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApiHolder;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntitySpec;

/**
 * 虚拟实体（VE）命令处理器 —— 将调试指令转发至 {@link VirtualEntityApi}。
 *
 * <p>设计要点：
 * <ul>
 *   <li><b>只做转发与消息回显</b>：所有方法都从 {@link VirtualEntityApiHolder#get()} 取
 *       接口，有就转发，没有就返回提示。</li>
 *   <li><b>提示全走 {@link MessageSink}</b>：调用方传入结果回显通道。</li>
 *   <li><b>前置校验</b>：实现未就绪 → 友好提示（不抛异常）；非法 UUID / 按 tag 查空集 → 提示而非抛异常；
 *       spawn / stress 中底层抛异常 → 记 WARNING 再提示。</li>
 * </ul>
 *
 * <p>坐标解析由调用方完成，本层只接收 {@code double}。
 *
 * <p><b>tag 约定</b>：{@code spawn} 给每个实体打上 {@link #LIST_TAG}（{@value #LIST_TAG}）。
 * {@code list}/{@code despawn --all} 都通过 {@code api.byTag(LIST_TAG)} 取该子集，
 * 因此只统计、只销毁命令创建的实体。
 *
 * <p>副作用：spawn/despawn/stress 委托到底层 API；list 仅查询不改态。
 */
public final class VirtualEntityCommandHandler {

    /**
     * Failed spawn and stress runs are logged here with the stack trace. The sink only receives
     * the short text from msgOf.
     */
    private static final Logger LOGGER = Logger.getLogger(VirtualEntityCommandHandler.class.getName());

    /**
     * 命令创建实体的统一 tag —— {@code spawn} 写入，{@code list}/{@code despawn --all} 按它取子集。
     */
    private static final String LIST_TAG = "command";

    /** 结果回显出口：由调用方注入。 */
    @FunctionalInterface
    public interface MessageSink {
        /**
         * Messages carry § color codes and are passed on unchanged. A single command may send
         * several lines.
         */
        void send(@NotNull String message);
    }

    /** 私有构造：纯静态工具。 */
    private VirtualEntityCommandHandler() {}

    // ---------------------------------------------------------------------------
    //  spawn —— 创建实例
    // ---------------------------------------------------------------------------

    /**
     * 在指定坐标创建带 {@link #LIST_TAG} tag 的虚拟实体实例。
     *
     * @param sink    结果回显出口
     * @param modelId 模板 id
     * @param worldKey 所在世界键
     * @param x 世界坐标 X
     * @param y 世界坐标 Y
     * @param z 世界坐标 Z
     */
    public static void spawn(@NotNull MessageSink sink,
                             @NotNull String modelId, @NotNull String worldKey,
                             double x, double y, double z) {
        // When api(sink) returns null it has already told the user, so every command returns at
        // once without sending anything more.
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        try {
            VirtualEntityHandle handle = api.spawn(
                    VirtualEntitySpec.builder(modelId, worldKey)
                            .position(x, y, z)
                            .addTag(LIST_TAG)
                            .build());
            // handle.id() is the UUID that despawn accepts later. Coordinates are shown with two
            // decimals, e.g. 10.5 appears as 10.50.
            sink.send("§a[ve] 已创建虚拟实体 §f" + handle.id()
                    + " §7model=" + modelId + " world=" + worldKey
                    + String.format(" pos=(%.2f, %.2f, %.2f)", x, y, z));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "创建虚拟实体失败: model=" + modelId + ", world=" + worldKey, e);
            // Exceptions from both building the spec and spawning end up here. msgOf keeps the
            // echoed text non-null.
            sink.send("§c[ve] 创建失败: " + msgOf(e));
        }
    }

    // ---------------------------------------------------------------------------
    //  despawn —— 销毁实例（id 或 --all）
    // ---------------------------------------------------------------------------

    /**
     * 销毁一个或全部虚拟实体实例。
     *
     * <p>{@code idOrAll} 为 {@code "--all"}（不区分大小写）时只批量销毁 tag 为 {@link #LIST_TAG} 的实体；
     * 否则按 UUID 解析单个实例。
     *
     * @param sink     结果回显出口
     * @param idOrAll  实例 UUID 字符串，或 {@code "--all"}
     */
    public static void despawn(@NotNull MessageSink sink, @NotNull String idOrAll) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }

        // This is checked before UUID parsing, so "--ALL" also matches. This comparison does not
        // trim, so " --all" falls through to the UUID parse and is reported as an invalid UUID.
        if ("--all".equalsIgnoreCase(idOrAll)) {
            despawnAll(sink, api);
            return;
        }

        UUID id;
        try {
            // Surrounding spaces are dropped before parsing. The error message echoes the raw
            // input.
            id = UUID.fromString(idOrAll.trim());
        } catch (IllegalArgumentException e) {
            sink.send("§c[ve] 非法 UUID: " + idOrAll + "（或使用 --all 销毁全部）");
            return;
        }

        // 先查是否存在，以便区分“已销毁/未找到”的回显
        VirtualEntityHandle handle = api.get(id);
        // A missing id is reported as a yellow note, not an error, and despawn is not called.
        if (handle == null) {
            sink.send("§e[ve] 未找到虚拟实体: " + id);
            return;
        }

        // The single-id path accepts any managed entity, not only ones carrying LIST_TAG.
        api.despawn(id);
        sink.send("§a[ve] 已销毁虚拟实体 §f" + id);
    }

    // ---------------------------------------------------------------------------
    //  stress —— 批量创建压测对象（每个带微速度）
    // ---------------------------------------------------------------------------

    /** 压测模型 id。 */
    private static final String STRESS_MODEL = "effect/spark";

    /**
     * 压测一次性创建数量超过此值时提示大批量风险（仍执行）。
     */
    private static final int STRESS_WARN_COUNT = 100_000;

    /**
     * 每个压测实体设置的微速度（x/z 同值）。
     */
    private static final double STRESS_VELOCITY = 0.1;

    /** 压测统一 tag：与 {@link #LIST_TAG} 区分，避免清理压测实体时误删命令创建的实体。 */
    private static final String STRESS_TAG = "ve-stress";

    /**
     * 批量创建压测对象。
     *
     * <p>参数语义：{@code cx/cy/cz} 为网格中心点；{@code count} 为要创建的个数（须为正）；{@code spacing}
     * 为相邻格子间距（须为正）。落点按近似正方形网格铺开；每个实体设 {@link #STRESS_VELOCITY} 微速度。
     *
     * <p>只打压测 tag（{@link #STRESS_TAG}）、不打 {@link #LIST_TAG}，避免 {@code list} 被压测实体淹没。
     * 清理走 {@link #stressClear}。{@code count} 超过 {@link #STRESS_WARN_COUNT} 仅打提示，不阻断。
     *
     * @param sink    结果回显出口
     * @param worldKey 世界键
     * @param cx 中心 X
     * @param cy 中心 Y（所有格子同高度）
     * @param cz 中心 Z
     * @param count   要创建的个数
     * @param spacing 网格间距
     */
    public static void stress(@NotNull MessageSink sink, @NotNull String worldKey,
                              double cx, double cy, double cz, int count, double spacing) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // A non-positive count returns before anything is spawned. An unavailable service is
        // reported before this check.
        if (count <= 0) {
            sink.send("§c[ve] 压测数量须为正：" + count);
            return;
        }
        // 大批量同步创建可能耗时较长，仅提示不阻断
        if (count > STRESS_WARN_COUNT) {
            sink.send("§e[ve] 数量很大（" + count + "），一次性同步创建可能卡服，请耐心等待或按需分批");
        }
        // Zero is rejected as well as negatives, since every entity would otherwise land on the
        // same point.
        if (spacing <= 0.0) {
            sink.send("§c[ve] 网格间距须为正：" + spacing);
            return;
        }
        try {
            // 近似正方形网格：side = ceil(sqrt(count))，第 i 个落在 (row, col)，中心对称铺开。
            int side = (int) Math.ceil(Math.sqrt(count));
            // For example, count=10 gives side=ceil(3.16)=4. Then i=9 lands at row 2, col 1, so px
            // = cx + (1 - 1.5) * spacing. Only rows 0 to 2 receive entities.
            int created = 0;
            for (int i = 0; i < count; i++) {
                int row = i / side;
                int col = i % side;
                // 中心对称偏移：( col - (side-1)/2 ) * spacing，使网格中心为 (cx,cz)。
                double px = cx + (col - (side - 1) / 2.0) * spacing;
                // Every cell uses the same height cy. Columns run along X and rows along Z.
                double pz = cz + (row - (side - 1) / 2.0) * spacing;
                VirtualEntityHandle handle = api.spawn(
                        VirtualEntitySpec.builder(STRESS_MODEL, worldKey)
                                .position(px, cy, pz)
                                .addTag(STRESS_TAG)
                                .build());
                // Velocity is set on the returned handle after spawning: 0.1 on X and Z, 0 on Y.
                handle.motion().setVelocity(STRESS_VELOCITY, 0.0, STRESS_VELOCITY);
                // If a spawn throws partway through, the entities already created keep STRESS_TAG
                // and are not removed here. stressClear removes them.
                created++;
            }
            // 压测后回显当前压测实体总数与上一 tick 耗时
            int total = api.byTag(STRESS_TAG).size();
            // A negative value means the implementation does not report timing (the default is
            // -1). It is shown as 未知.
            double tickMs = api.lastTickMillis();
            sink.send("§a[ve] 压测已生成 §f" + created + " §a个虚拟实体（model=" + STRESS_MODEL
                    + " 网格 " + side + "×" + side + " 间距 " + spacing + "）");
            sink.send("§7[ve] 当前压测实体总数 §f" + total
                    + " §7，上一 tick 耗时 " + (tickMs < 0 ? "§f未知" : String.format("§f%.3f ms", tickMs)));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "VE 压测生成失败: world=" + worldKey + ", count=" + count, e);
            sink.send("§c[ve] 压测生成失败: " + msgOf(e));
        }
    }

    /**
     * 清理所有压测实体（按 {@link #STRESS_TAG} 批量销毁）。
     *
     * <p>`byTag(STRESS_TAG)` 为空则提示“没有可清理的”，非空则按同一 tag 销毁。
     *
     * @param sink 结果回显出口
     */
    public static void stressClear(@NotNull MessageSink sink) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // The count is taken before destroying, so the message reports the number from before the
        // clear. An empty set skips despawnByTag entirely.
        int count = api.byTag(STRESS_TAG).size();
        if (count == 0) {
            sink.send("§e[ve] 当前没有压测虚拟实体可清理");
            return;
        }
        api.despawnByTag(STRESS_TAG);
        sink.send("§a[ve] 已清理 §f" + count + " §a个压测虚拟实体");
    }

    // ---------------------------------------------------------------------------
    //  list —— 只读列出 handle 状态
    // ---------------------------------------------------------------------------

    /**
     * 列出命令创建的虚拟实体（统计源 = tag `LIST_TAG`），回显 id 与位置。
     *
     * <p>该查询只读，不修改实体状态。
     *
     * @param sink 结果回显出口
     */
    public static void list(@NotNull MessageSink sink) {
        VirtualEntityApi api = api(sink);
        if (api == null) {
            return;
        }
        // Only LIST_TAG entities are listed. Stress entities and ones created through other API
        // calls do not appear.
        Collection<VirtualEntityHandle> all = api.byTag(LIST_TAG);
        if (all.isEmpty()) {
            sink.send("§e[ve] 当前没有由命令创建的虚拟实体（list 仅统计带 " + LIST_TAG + " 标签的实体）");
            return;
        }
        sink.send("§a[ve] 虚拟实体列表（共 " + all.size() + " 个）");
        for (VirtualEntityHandle h : all) {
            // pos is read as [x, y, z].
            double[] pos = h.position();
            sink.send(String.format("§7  %s  pos=(%.2f, %.2f, %.2f)",
                    h.id(), pos[0], pos[1], pos[2]));
        }
    }

    // ---------------------------------------------------------------------------
    //  内部：--all 销毁 —— byTag 取子集个数回显 + despawnByTag 批量销毁
    // ---------------------------------------------------------------------------

    private static void despawnAll(@NotNull MessageSink sink, @NotNull VirtualEntityApi api) {
        // 先经 byTag(LIST_TAG) 取个数（用于回显“销毁了多少”），再交底层按同一 tag 批量销毁。
        // The size is a snapshot taken before despawnByTag. An empty set returns without calling
        // it.
        int count = api.byTag(LIST_TAG).size();
        if (count == 0) {
            sink.send("§e[ve] 当前没有由命令创建的虚拟实体可销毁");
            return;
        }
        api.despawnByTag(LIST_TAG);
        sink.send("§a[ve] 已销毁 §f" + count + " §a个虚拟实体");
    }

    // ---------------------------------------------------------------------------
    //  内部：从 Holder 取实现 + 友好提示
    // ---------------------------------------------------------------------------

    /** 从 holder 取 API 实现；未就绪返回 null 并已发提示。 */
    private static VirtualEntityApi api(@NotNull MessageSink sink) {
        VirtualEntityApi api = VirtualEntityApiHolder.get();
        // Null means set has not been called yet, or clear has been called since.
        if (api == null) {
            sink.send("§c[ve] 虚拟实体服务未就绪，请等服务器启动完成");
        }
        return api;
    }

    private static String msgOf(@NotNull Exception e) {
        // Falls back to the simple class name when the message is null, e.g.
        // "NullPointerException".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
