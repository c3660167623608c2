/*
 * 替身（stand-in）：代替真实游戏服务器的控制台程序，只供本地运行，不进 jar。
 * 在 StubPlatform 上启用 VirtualEntityService，单线程每秒 20 tick；键入的行排队到该线程、下一 tick 前执行。
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import top.teltavel.allincore.api.server.ve.facade.InteractType;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityApiHolder;
import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;
import top.teltavel.allincore.server.ve.VirtualEntityService;

/** 控制台替身服务器：{@code /ve …}、{@code tp}、{@code look}、{@code click}、{@code entities}、{@code models}、{@code stop}。 */
public final class ConsoleServer {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final int MAX_MODEL_LINES = 50;

    private final StubPlatform platform = new StubPlatform(System.out);
    private final VirtualEntityService service = new VirtualEntityService(platform);

    private ConsoleServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        new ConsoleServer().run();
    }

    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[host] 读取输入失败：" + e.getMessage());
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        service.enable();
        System.out.println("[host] 替身服务器已启动：世界 " + StubPlatform.WORLD + "，玩家 " + platform.player().uuid
                + "；输入 /ve help，或 tp / look / click / entities / models / stop");
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!handle(line.trim())) {
                    service.disable();
                    System.out.println("[host] 已停止");
                    return;
                }
            }
            platform.tick();
            service.tick();
            next += TICK_NANOS;
            // When a tick overruns, the sleep is zero and next is not reset, so the following
            // ticks run back to back until the loop is back on its 50 ms schedule.
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
    }

    /** 执行一行；返回 false 表示停服。 */
    private boolean handle(String line) {
        String[] words = line.isEmpty() ? new String[0] : line.split("\\s+");
        if (words.length == 0) {
            return true;
        }
        StubPlayer player = platform.player();
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "/ve":
                    // Each § and the character after it are removed before printing, so the
                    // console shows no formatting codes; every /ve command runs as the single
                    // console player.
                    service.command(player, msg -> System.out.println(msg.replaceAll("§.", "")),
                            Arrays.copyOfRange(words, 1, words.length));
                    break;
                case "tp":
                    player.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]));
                    System.out.printf("[host] 玩家在 (%.2f, %.2f, %.2f)%n", player.x, player.y, player.z);
                    break;
                case "look":
                    player.look(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    double[] dir = player.lookDirection();
                    System.out.printf("[host] 视线 (%.2f, %.2f, %.2f)%n", dir[0], dir[1], dir[2]);
                    break;
                case "click":
                    click(player, words);
                    break;
                case "entities":
                    for (StubPlatform.Entity e : platform.all()) {
                        System.out.printf("[host] %s %s (%.2f, %.2f, %.2f) health=%.1f%n", e.uuid, e.typeId,
                                e.x, e.y, e.z, e.health);
                    }
                    break;
                case "models":
                    models();
                    break;
                case "stop":
                    return false;
                default:
                    System.out.println("[host] 可用：/ve … | tp <x> <y> <z> | look <yaw> <pitch>"
                            + " | click <ve-id> [left|right|attack] | entities | models | stop");
            }
        } catch (RuntimeException e) {
            System.out.println("[host] 用法错误：" + line + "（" + e.getMessage() + "）");
        }
        return true;
    }

    private void click(StubPlayer player, String[] words) {
        UUID id = UUID.fromString(words[1]);
        InteractType type = words.length > 2 ? InteractType.valueOf(words[2].toUpperCase(Locale.ROOT))
                : InteractType.RIGHT;
        VirtualEntityHandle ve = VirtualEntityApiHolder.get().get(id);
        if (ve == null) {
            System.out.println("[host] 没有这个虚拟实体：" + id);
            return;
        }
        // The hit point passed on is the VE's own position, not a point where the player's line of
        // sight meets the model, so click handlers always receive the VE position as the hit
        // point.
        double[] p = ve.position();
        service.click(id, player.uuid, type, p[0], p[1], p[2]);
        System.out.println("[host] 已点击 " + id + " " + type);
    }

    private void models() {
        int shown = 0;
        for (StubPlatform.Model m : platform.models()) {
            if (shown++ == MAX_MODEL_LINES) {
                break;
            }
            System.out.printf("[host] %s %s (%.2f, %.2f, %.2f) rot=(%.1f, %.1f, %.1f) anim=%s%n", m.veId, m.modelId,
                    m.position[0], m.position[1], m.position[2], m.rotation[0], m.rotation[1], m.rotation[2],
                    m.persistent);
        }
        System.out.println("[host] 共 " + platform.models().size() + " 个模型");
    }
}
