package top.teltavel.allincore.api.server.ve.archetype;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 形态蓝图注册表契约：外部插件把蓝图 {@code register} 进来，之后按 id 取蓝图。
 *
 * <p>契约为<b>纯 JDK 签名</b>（仅 {@link VeArchetype} + 内置 String/Set）。
 */
public interface VeArchetypeRegistry {

    /**
     * 登记一份形态蓝图。
     *
     * @param archetype 蓝图（非 null）
     * @return 是否登记成功
     */
    boolean register(@NotNull VeArchetype archetype);

    /**
     * 注销一份蓝图。
     *
     * @param id 准入名
     * @return 是否注销成功
     */
    boolean unregister(@NotNull String id);

    /**
     * 按 id 取蓝图。
     *
     * @param id 准入名
     * @return 蓝图；不存在返 null
     */
    @Nullable VeArchetype get(@NotNull String id);

    /**
     * 已注册蓝图 id 集合。
     *
     * @return 蓝图 id 集合
     */
    @NotNull Set<String> ids();
}
