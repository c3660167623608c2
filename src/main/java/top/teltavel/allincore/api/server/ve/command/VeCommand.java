/*
 * Parses the arguments after /ve and forwards each subcommand to VirtualEntityCommandHandler or
 * VeCommandHandler. execute lower-cases the first argument and dispatch switches on it; move, anim
 * and collider branch again on a second word. Every branch reads its values in order through an
 * Args cursor that starts after the subcommand. A missing or unparsable value throws
 * UsageException, which execute turns into one red line on the same sink the handlers write to.
 */
package top.teltavel.allincore.api.server.ve.command;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import top.teltavel.allincore.api.server.ve.facade.ColliderMode;
import top.teltavel.allincore.platform.server.api.ServerPlayer;

/**
 * {@code /ve} 命令树：解析参数，调用 {@link VirtualEntityCommandHandler} 与 {@link VeCommandHandler}。
 *
 * <p>世界与坐标缺省取执行玩家的。无法解析的数字、布尔、UUID、碰撞模式与缺少的参数回一行红色用法，
 * 不向调用方抛异常；{@code /ve}、{@code /ve help} 与未知子命令回帮助。
 */
public final class VeCommand {

    /**
     * help() sends each entry as its own chat line; the leading §a and §7 are Minecraft colour
     * codes, so the header is green and the rest grey.
     */
    private static final String[] HELP = {
        "§a[ve] /ve 子命令：",
        "§7  spawn <model> [x y z] | list | despawn <id|--all>",
        "§7  stress <count> [spacing=2] | stress clear",
        "§7  attach <ve-id> <entity-uuid> | detach <ve-id> | possess <ve-id> | release <ve-id>",
        "§7  throw <model> [speed=20] | preset <arrow|cannonball|piercing|heavy>",
        "§7  pickup [count=1] [model=effect/spark] | pickup-clear",
        "§7  move velocity <id> <vx> <vy> <vz> | to <id> <x> <y> <z> <speed> | lookat <id> <x> <y> <z> | stop <id>",
        "§7  anim play <id> <anim> [speed=1] | persist <id> <layer> <anim> | stop <id> <layer>",
        "§7  collider mode <id> <ACTIVE_HIT|DAMAGEABLE|BOTH> | hp <id> <n> | dieonhit <id> <true|false>",
        "§7           box <id> <ox> <oy> <oz> <hx> <hy> <hz> | damage <id> <n> | gravity <id> <true|false>",
        "§7           step <id> <height> | blocksplayers <id> <true|false>",
        "§7           spawn <model> <hit|damageable|gravity|blocking|rotating> | spawn clear",
        "§7  damage <ve-id> <amount>",
    };

    /**
     * Only static entry points exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private VeCommand() {
    }

    /**
     * 执行一条 {@code /ve} 命令。
     *
     * @param player 执行玩家（缺省世界、坐标与视线）
     * @param sink   回显通道，两个处理器的回显都经它发出
     * @param args   {@code /ve} 之后的参数
     */
    public static void execute(@NotNull ServerPlayer player, @NotNull VeCommandHandler.MessageSink sink,
                               @NotNull String @NotNull [] args) {
        // An empty argument array routes to help. Locale.ROOT keeps lower-casing independent of
        // the server's default locale, so words such as "list" always match the case labels.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Only UsageException is caught here; anything a handler throws still reaches the caller.
        try {
            dispatch(player, sink, sub, args);
        } catch (UsageException e) {
            sink.send("§c[ve] " + e.getMessage());
        }
    }

    private static void dispatch(@NotNull ServerPlayer player, @NotNull VeCommandHandler.MessageSink sink,
                                 @NotNull String sub, @NotNull String[] args) {
        // Adapts the one sink to VirtualEntityCommandHandler's sink type through a method
        // reference, so both handlers write to the same channel.
        VirtualEntityCommandHandler.MessageSink out = sink::send;
        // Read once before the switch. spawn and stress use it as the default origin, and spawn
        // replaces the array only when coordinates are given.
        double[] pos = player.position();
        Args in;
        switch (sub) {
            case "help":
                help(sink);
                return;
            case "spawn":
                in = new Args(args, "/ve spawn <model> [x y z]");
                String model = in.str();
                // Any argument after the model commits to all three coordinates: "/ve spawn m 1 2"
                // fails on the third num() with the missing-argument line. The array initializer
                // reads x, y and z from left to right.
                if (in.has()) {
                    pos = new double[]{in.num(), in.num(), in.num()};
                }
                VirtualEntityCommandHandler.spawn(out, model, player.world(), pos[0], pos[1], pos[2]);
                return;
            case "list":
                VirtualEntityCommandHandler.list(out);
                return;
            case "despawn":
                VirtualEntityCommandHandler.despawn(out, new Args(args, "/ve despawn <id|--all>").str());
                return;
            case "stress":
                in = new Args(args, "/ve stress <count> [spacing=2] | /ve stress clear");
                // Peeks args[1] without moving the cursor, so when it is not "clear", integer()
                // below parses that same argument as the count. "/ve stress" with nothing after it
                // fails there with the missing-argument line.
                if (in.has() && "clear".equalsIgnoreCase(args[1])) {
                    VirtualEntityCommandHandler.stressClear(out);
                    return;
                }
                int count = in.integer();
                double spacing = in.has() ? in.num() : 2.0;
                VirtualEntityCommandHandler.stress(out, player.world(), pos[0], pos[1], pos[2], count, spacing);
                return;
            case "attach":
                in = new Args(args, "/ve attach <ve-id> <entity-uuid>");
                // Java evaluates call arguments left to right, so the first uuid() is the VE id
                // and the second is the entity UUID.
                VeCommandHandler.attach(sink, in.uuid(), in.uuid());
                return;
            case "detach":
                VeCommandHandler.detach(sink, new Args(args, "/ve detach <ve-id>").uuid());
                return;
            case "possess":
                VeCommandHandler.possess(sink, new Args(args, "/ve possess <ve-id>").uuid(), player);
                return;
            case "release":
                VeCommandHandler.release(sink, new Args(args, "/ve release <ve-id>").uuid());
                return;
            case "throw":
                in = new Args(args, "/ve throw <model> [speed=20]");
                // The model is consumed first, so the has() check below looks only for an optional
                // speed.
                String projectile = in.str();
                VeCommandHandler.throwProjectile(sink, projectile, player, in.has() ? in.num() : 20.0);
                return;
            case "preset":
                VeCommandHandler.preset(sink, new Args(args, "/ve preset <arrow|cannonball|piercing|heavy>").str(),
                        player);
                return;
            case "pickup":
                in = new Args(args, "/ve pickup [count=1] [model=effect/spark]");
                // Both optional values are positional, so a model can only follow a count: "/ve
                // pickup effect/x" fails while parsing the count. With no arguments the defaults 1
                // and effect/spark are used.
                int items = in.has() ? in.integer() : 1;
                VeCommandHandler.pickup(sink, player, items, in.has() ? in.str() : "effect/spark");
                return;
            case "pickup-clear":
                VeCommandHandler.pickupClear(sink);
                return;
            case "move":
                move(sink, args);
                return;
            case "anim":
                anim(sink, args);
                return;
            case "collider":
                collider(player, sink, args);
                return;
            case "damage":
                in = new Args(args, "/ve damage <ve-id> <amount>");
                VeCommandHandler.damage(sink, in.uuid(), in.integer());
                return;
            default:
                // Echoes args[0] in its original case. This branch is reached only with a
                // non-empty array, because an empty one maps to help.
                sink.send("§c[ve] 未知子命令：" + args[0]);
                help(sink);
        }
    }

    private static void help(@NotNull VeCommandHandler.MessageSink sink) {
        for (String line : HELP) {
            sink.send(line);
        }
    }

    private static void move(@NotNull VeCommandHandler.MessageSink sink, @NotNull String[] args) {
        // The first str() consumes args[1], the movement kind. Each branch then reads its id and
        // numbers in the order the usage text lists them.
        Args in = new Args(args, "/ve move velocity <id> <vx> <vy> <vz> | to <id> <x> <y> <z> <speed>"
                + " | lookat <id> <x> <y> <z> | stop <id>");
        switch (in.str().toLowerCase(Locale.ROOT)) {
            case "velocity":
                VeCommandHandler.moveVelocity(sink, in.uuid(), in.num(), in.num(), in.num());
                return;
            case "to":
                VeCommandHandler.moveTo(sink, in.uuid(), in.num(), in.num(), in.num(), in.num());
                return;
            case "lookat":
                VeCommandHandler.moveLookAt(sink, in.uuid(), in.num(), in.num(), in.num());
                return;
            case "stop":
                VeCommandHandler.moveStop(sink, in.uuid());
                return;
            default:
                // usage() quotes the last consumed argument, which here is the unrecognized kind
                // word.
                throw in.usage();
        }
    }

    private static void anim(@NotNull VeCommandHandler.MessageSink sink, @NotNull String[] args) {
        Args in = new Args(args, "/ve anim play <id> <anim> [speed=1] | persist <id> <layer> <anim>"
                + " | stop <id> <layer>");
        switch (in.str().toLowerCase(Locale.ROOT)) {
            case "play":
                // Id and animation name are read into locals first, so the following has() check
                // sees only the optional speed. That speed is narrowed to float and defaults to
                // 1.0.
                UUID id = in.uuid();
                String anim = in.str();
                VeCommandHandler.animPlay(sink, id, anim, in.has() ? (float) in.num() : 1.0f);
                return;
            case "persist":
                VeCommandHandler.animPersist(sink, in.uuid(), in.str(), in.str());
                return;
            case "stop":
                VeCommandHandler.animStop(sink, in.uuid(), in.str());
                return;
            default:
                throw in.usage();
        }
    }

    private static void collider(@NotNull ServerPlayer player, @NotNull VeCommandHandler.MessageSink sink,
                                 @NotNull String[] args) {
        // One usage text is shared by every collider branch, so a bad value in any branch reports
        // this whole line.
        Args in = new Args(args, "/ve collider mode|hp|dieonhit|box|damage|gravity|step|blocksplayers <id> …"
                + " | spawn <model> <preset> | spawn clear");
        switch (in.str().toLowerCase(Locale.ROOT)) {
            case "mode":
                VeCommandHandler.colliderMode(sink, in.uuid(), in.mode());
                return;
            case "hp":
                VeCommandHandler.colliderHp(sink, in.uuid(), in.integer());
                return;
            case "dieonhit":
                VeCommandHandler.colliderDieOnHit(sink, in.uuid(), in.bool());
                return;
            case "box":
                VeCommandHandler.colliderBox(sink, in.uuid(), in.num(), in.num(), in.num(), in.num(), in.num(),
                        in.num());
                return;
            case "damage":
                VeCommandHandler.colliderDamage(sink, in.uuid(), in.integer());
                return;
            case "gravity":
                VeCommandHandler.colliderGravity(sink, in.uuid(), in.bool());
                return;
            case "step":
                VeCommandHandler.colliderStep(sink, in.uuid(), in.num());
                return;
            case "blocksplayers":
                VeCommandHandler.colliderBlocksPlayers(sink, in.uuid(), in.bool());
                return;
            case "spawn":
                String model = in.str();
                // "clear" clears only when it is the last argument. "/ve collider spawn clear"
                // clears, while "/ve collider spawn clear hit" spawns a model named clear with
                // preset hit.
                if (!in.has() && "clear".equalsIgnoreCase(model)) {
                    VeCommandHandler.spawnColliderClear(sink);
                    return;
                }
                // When the preset is missing, str() throws the missing-argument usage.
                VeCommandHandler.spawnCollider(sink, player, model, in.str());
                return;
            default:
                throw in.usage();
        }
    }

    /** 参数游标：按序取值，缺少或无法解析时抛 {@link UsageException}。 */
    private static final class Args {
        private final String[] args;
        private final String usage;
        /**
         * Starts at 1 because args[0] is the subcommand that was already dispatched on; every read
         * advances it by one.
         */
        private int next = 1;

        Args(@NotNull String[] args, @NotNull String usage) {
            this.args = args;
            this.usage = usage;
        }

        boolean has() {
            return next < args.length;
        }

        @NotNull String str() {
            if (!has()) {
                throw new UsageException("缺少参数；用法：" + usage);
            }
            return args[next++];
        }

        /**
         * Returned rather than thrown, so callers write "throw in.usage()" in switch defaults. The
         * message names args[next - 1], the argument most recently consumed.
         */
        @NotNull UsageException usage() {
            return new UsageException("无法识别 " + args[next - 1] + "；用法：" + usage);
        }

        double num() {
            return parse(Double::parseDouble);
        }

        int integer() {
            return parse(Integer::parseInt);
        }

        @NotNull UUID uuid() {
            return parse(UUID::fromString);
        }

        /** 取下一个参数并解析；解析器抛 {@link IllegalArgumentException}（含数字格式错误）时回用法。 */
        private <T> T parse(@NotNull Function<String, T> parser) {
            // str() throws first when nothing is left, so a missing value is reported as missing
            // rather than unrecognized.
            String s = str();
            try {
                // UUID.fromString and Enum.valueOf also throw IllegalArgumentException, so the
                // single catch covers uuid() and mode() as well as the numbers.
                return parser.apply(s);
            } catch (IllegalArgumentException e) {
                throw usage();
            }
        }

        boolean bool() {
            // Accepts only true or false, in any case. Unlike Boolean.parseBoolean, other words
            // such as "yes" raise usage instead of reading as false.
            String s = str().toLowerCase(Locale.ROOT);
            if (!s.equals("true") && !s.equals("false")) {
                throw usage();
            }
            return s.equals("true");
        }

        @NotNull ColliderMode mode() {
            // Upper-casing lets input such as "both" or "active_hit" match the constant names.
            return parse(v -> ColliderMode.valueOf(v.toUpperCase(Locale.ROOT)));
        }
    }

    /** 用法错误：消息即回显的一行。 */
    private static final class UsageException extends RuntimeException {
        UsageException(@NotNull String message) {
            // Passing false for suppression and writable stack trace skips capturing a stack
            // trace, since the exception only carries a message back to execute.
            super(message, null, false, false);
        }
    }
}
