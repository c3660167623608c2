/*
 * Runs each /ve subcommand through VirtualEntityService.command as the platform player, then
 * checks the echoed text and the state of the entities that result. ve() clears the shared lines
 * list, runs one command with lines::add as the message sink and returns a copy. last() and
 * spawned() build on ve() to read the final echo, or to turn the UUID printed in it into a handle.
 * The service keeps writing to that sink after the command returns, so pickup and preset-hit
 * echoes raised during later ticks also land in lines. Tests clear lines before ticking when they
 * need those echoes alone.
 */
package top.teltavel.allincore.server.ve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import top.teltavel.allincore.api.server.ve.facade.VirtualEntityHandle;

/** 每个 {@code /ve} 作业经 {@link VirtualEntityService#command} 跑在替身宿主上，读回显。 */
class CommandTest extends StubFixture {

    /**
     * Matches a lowercase 36-character UUID: 8 hex digits, a dash, then 27 hex digits or dashes,
     * which takes the remaining groups in one piece.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f-]{27}");

    /**
     * ticks() never clears this list, so it gathers everything the service sends until the next
     * ve() call or an explicit clear.
     */
    final List<String> lines = new ArrayList<>();

    /** 执行一行 {@code /ve} 之后的参数，返回本命令的回显。 */
    List<String> ve(String line) {
        lines.clear();
        // An empty line becomes zero arguments, because "".split(" ") would give one empty
        // argument; the help test needs a bare /ve to behave like help.
        service.command(platform.player(), lines::add, line.isEmpty() ? new String[0] : line.split(" "));
        // Returns a copy so that the next ve(), which clears lines, cannot change a result the
        // caller still holds.
        return new ArrayList<>(lines);
    }

    String last(String line) {
        List<String> out = ve(line);
        // Throws IndexOutOfBoundsException if the command echoed nothing.
        return out.get(out.size() - 1);
    }

    VirtualEntityHandle spawned(String line) {
        Matcher m = ID.matcher(last(line));
        // On failure the message shows every echo line, not just the last one.
        assertTrue(m.find(), lines.toString());
        // Takes the first UUID in the last line; get gives null for an id the service no longer
        // knows, as the despawn check below shows.
        return api.get(UUID.fromString(m.group()));
    }

    @Test
    void spawnListDespawnByIdAndAll() {
        // The test expects spawn without coordinates to use the player's position, so the player
        // is moved first.
        platform.player().teleport(1, 2, 3);
        VirtualEntityHandle a = spawned("spawn mob/a");
        assertArrayEquals(new double[]{1, 2, 3}, a.position());
        VirtualEntityHandle b = spawned("spawn mob/b 4 5 6");
        assertArrayEquals(new double[]{4, 5, 6}, b.position());
        List<String> list = ve("list");
        assertTrue(list.get(0).contains("共 2 个"));
        // Echo index 0 is the count header and entities follow in spawn order, so b, spawned
        // second, is at index 2; positions print with two decimals.
        assertTrue(list.get(2).contains(b.id() + "  pos=(4.00, 5.00, 6.00)"));
        assertTrue(last("despawn " + a.id()).contains("已销毁虚拟实体"));
        assertNull(api.get(a.id()));
        // After a is destroyed by id only b remains, so --all reports 1.
        assertTrue(last("despawn --all").contains("已销毁 §f1 §a个"));
        assertTrue(last("list").contains("当前没有"));
    }

    @Test
    void stressAndClear() {
        // The test expects each of the four ve-stress entities to move at 0.1 along x and to sit
        // at x and z of plus or minus 1.
        assertTrue(ve("stress 4").get(0).contains("压测已生成 §f4"));
        assertEquals(4, api.byTag("ve-stress").size());
        assertTrue(api.byTag("ve-stress").stream().allMatch(h -> h.velocity()[0] == 0.1));
        assertTrue(api.byTag("ve-stress").stream()
                .allMatch(h -> Math.abs(h.position()[0]) == 1 && Math.abs(h.position()[2]) == 1));
        // A spacing of 0 is rejected and spawns nothing, so the clear that follows still finds
        // just the four.
        assertTrue(last("stress 2 0").contains("网格间距须为正"));
        assertTrue(last("stress clear").contains("已清理 §f4"));
    }

    @Test
    void attachDetachPossessRelease() {
        VirtualEntityHandle ve = spawned("spawn m 0 0 0");
        assertTrue(last("attach " + ve.id() + " " + platform.zombie().uuid).contains("已附着"));
        // Four ticks after the attach, the entity is expected to sit at the zombie's x.
        ticks(4);
        assertEquals(platform.zombie().x, ve.position()[0]);
        assertTrue(last("detach " + ve.id()).contains("已解除附着"));
        assertTrue(last("possess " + ve.id()).contains("已接管"));
        platform.player().teleport(7, 0, 7);
        ticks(1);
        // While possessed, the entity takes the player's new position on the next tick.
        assertArrayEquals(new double[]{7, 0, 7}, ve.position());
        assertTrue(last("release " + ve.id()).contains("已解除接管"));
        // A well-formed but unknown UUID gets an unknown-entity echo, not a parse error.
        assertTrue(last("detach " + UUID.randomUUID()).contains("未知虚拟实体"));
    }

    @Test
    void throwAndPresetEchoHits() {
        // Yaw -45 with pitch 0 fixes the aim. The test expects a spark thrown at the default
        // speed, echoed as 20.00, to hit the armor stand within eight ticks and leave it at 19
        // health.
        platform.player().look(-45, 0);
        assertTrue(last("throw effect/spark").contains("speed=20.00"));
        ticks(8);
        assertEquals(19, platform.armorStand().health);
        // A speed of 0 is rejected.
        assertTrue(last("throw effect/spark 0").contains("速率须为正"));

        // The box is spawned after the new look, and the ARROW preset is fired along that look, so
        // the test expects a hit within three ticks.
        platform.player().look(0, 28);
        VirtualEntityHandle box = spawned("collider spawn prop/box damageable");
        assertTrue(last("preset ARROW").contains("已发射预设抛射物"));
        // Clearing here drops the fire echo, so the hit echo and the remaining-HP echo are the
        // first two lines written during the ticks.
        lines.clear();
        ticks(3);
        assertTrue(lines.get(0).contains("预设 ARROW 命中 虚拟实体 " + box.id()), lines.toString());
        assertTrue(lines.get(1).contains("剩余 HP 8"), lines.toString());
    }

    @Test
    void pickupWalkThenClear() {
        assertTrue(last("pickup").contains("已生成 §f1"));
        VirtualEntityHandle item = api.byTag("ve-pickup").iterator().next();
        List<String> reasons = new ArrayList<>();
        item.onDespawn(reasons::add);
        // The test expects (3, 0, -1.5) to be within pickup reach, so the next tick picks the item
        // up with exactly one echo.
        platform.player().teleport(3, 0, -1.5);
        lines.clear();
        ticks(1);
        assertEquals(List.of("§a已拾取 §feffect/spark"), lines);
        ticks(20);
        // By now the item is expected to have despawned with reason pickup.
        assertEquals(List.of("pickup"), reasons);
        // The optional arguments are a count and a model, so this makes two items with model gem.
        assertTrue(last("pickup 2 gem").contains("已生成 §f2 §a个可拾取道具（model=gem"));
        assertTrue(last("pickup-clear").contains("已清理 §f2"));
        // A second clear finds none and echoes that there are no pickup items.
        assertTrue(last("pickup-clear").contains("没有拾取道具"));
    }

    @Test
    void moveSubcommands() {
        VirtualEntityHandle ve = spawned("spawn m 0 0 0");
        // The id is padded with spaces so it fits between the subcommand and its numbers.
        String id = " " + ve.id() + " ";
        ve("move velocity" + id + "1 0 0");
        ticks(1);
        assertEquals(1, ve.position()[0]);
        // The arguments are x y z and then a speed. From (1, 0, 0) the target is 5 away, and speed
        // 10 covers that, so the entity arrives in one tick.
        ve("move to" + id + "1 0 5 10");
        ticks(1);
        assertArrayEquals(new double[]{1, 0, 5}, ve.position());
        // From (1, 0, 5) the target (0, 0, 5) lies toward -x, which is expected as yaw 90; lookat
        // turns at once, with no tick needed.
        ve("move lookat" + id + "0 0 5");
        assertEquals(90f, ve.yaw(), 1e-4);
        ve("move velocity" + id + "0 1 0");
        // stop zeroes the velocity that was just set, without needing a tick.
        assertTrue(last("move stop" + id).contains("已停止运动"));
        assertArrayEquals(new double[]{0, 0, 0}, ve.velocity());
    }

    @Test
    void animSubcommands() {
        VirtualEntityHandle ve = spawned("spawn m");
        // No rate is given, so the echo shows the default 1.00.
        assertTrue(last("anim play " + ve.id() + " wave").contains("速率 1.00"));
        ve("anim persist " + ve.id() + " legs walk");
        // persist records the pair legs to walk in the model's persistent map; stop with the key
        // legs removes it again.
        assertEquals(Map.of("legs", "walk"), model(ve).persistent);
        ve("anim stop " + ve.id() + " legs");
        assertTrue(model(ve).persistent.isEmpty());
    }

    @Test
    void colliderSettingsAndDamage() {
        // Spawned at y=5 so that gravity, switched on later, has a height to fall from.
        VirtualEntityHandle ve = spawned("spawn m 0 5 0");
        String id = ve.id().toString();
        assertTrue(last("collider mode " + id + " damageable").contains("DAMAGEABLE"));
        assertTrue(last("collider hp " + id + " 6").contains("生命值已设为 §f6"));
        assertTrue(last("collider dieonhit " + id + " true").contains("true"));
        // The six numbers are read in two groups of three, and the last three echo back as the
        // half-axes.
        assertTrue(last("collider box " + id + " 0 1 0 1 1 1").contains("半轴(1.00, 1.00, 1.00)"));
        assertTrue(last("collider blocksplayers " + id + " false").contains("false"));
        // HP 6 minus this 2 leaves 4, which is why the later damage of 4 kills the entity.
        assertTrue(last("collider damage " + id + " 2").contains("§f2 §a点伤害"));
        // Zero damage is rejected, so the HP stays at 4.
        assertTrue(last("damage " + id + " 0").contains("伤害量须为正"));
        ve("collider step " + id + " 1");
        ve("collider gravity " + id + " true");
        // With gravity on, 15 ticks are expected to bring the entity down from y=5 to rest at y=0.
        ticks(15);
        assertEquals(0, ve.position()[1]);
        ve("damage " + id + " 4");
        // 4 damage on 4 HP leaves 0, so the entity is no longer alive.
        assertFalse(ve.isAlive());
    }

    @Test
    void colliderDemoSpawnAndClear() {
        // Preset names match in any case (GRAVITY, rotating); the rock is expected at (0, 4, 3).
        VirtualEntityHandle rock = spawned("collider spawn rock GRAVITY");
        assertArrayEquals(new double[]{0, 4, 3}, rock.position(), 1e-9);
        VirtualEntityHandle blade = spawned("collider spawn blade rotating");
        assertEquals(45f, blade.yaw());
        // An unknown preset spawns nothing, so only the rock and the blade carry the demo tag.
        assertTrue(last("collider spawn m spin").contains("未知 collider 预设"));
        assertEquals(2, api.byTag("ve-collider-demo").size());
        assertTrue(last("collider spawn clear").contains("已清理 §f2"));
    }

    @Test
    void helpUsageAndParseErrors() {
        // A bare /ve prints the same help as help itself.
        assertEquals(ve("").size(), ve("help").size());
        List<String> unknown = ve("fly");
        assertTrue(unknown.get(0).contains("未知子命令：fly"));
        // An unknown subcommand prints one error line, then the full help.
        assertEquals(ve("help").size() + 1, unknown.size());
        String veId = spawned("spawn m").id().toString();
        // Each malformed call must produce exactly one red [ve] line with a usage hint. The cases
        // cover a bad UUID, a non-numeric amount, too few coordinates, an unknown collider mode, a
        // non-boolean flag, an unknown move kind, missing arguments and a non-numeric count.
        for (String bad : List.of("attach nope " + veId, "damage " + veId + " x", "spawn m 1 2",
                "collider mode " + veId + " SOLID", "collider gravity " + veId + " yes", "move spin " + veId,
                "anim play", "stress many")) {
            List<String> out = ve(bad);
            assertEquals(1, out.size(), bad);
            assertTrue(out.get(0).startsWith("§c[ve] ") && out.get(0).contains("用法：/ve "), out.get(0));
        }
        // An unknown preset and an unparsable despawn id are checked for their own wording.
        assertTrue(last("preset rocket").contains("未知预设：rocket"));
        assertTrue(last("despawn nope").contains("非法 UUID"));
    }
}
