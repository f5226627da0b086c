/*
 * Turns user-typed config keys into canonical names and reads typed values from commands.
 * canonical trims and lowercases the key, turns dashes into underscores, then maps known English
 * or Chinese aliases to one key; unknown keys pass through normalized. The readers return the
 * fallback when a key is absent, but only number rejects a value of the wrong type. mode and
 * action define enum fields with their localized aliases.
 */
package com.daltedex.compat.radar.machineconfig;

import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigValue;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RadarFields {
    /**
     * Built once and immutable.
     */
    private static final Map<String, String> ALIASES = aliases();

    private RadarFields() {}

    /**
     * Example: " Min-Angle " becomes "min_angle", and "MIN" becomes "min", which maps to
     * "min_angle".
     */
    static String canonical(String key) {
        String normalized = key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return ALIASES.getOrDefault(normalized, normalized);
    }

    static double number(MachineConfigCommand command, String key, double fallback) {
        // A missing value yields the fallback. A whole number widens to double, so 90 gives 90.0,
        // while text under "angle" throws "number:angle".
        return switch (command.get(key)) {
            case null -> fallback;
            case MachineConfigValue.DecimalValue value -> value.value();
            case MachineConfigValue.NumberValue value -> value.value();
            default -> throw new IllegalArgumentException("number:" + key);
        };
    }

    static boolean bool(MachineConfigCommand command, String key, boolean fallback) {
        // Unlike number, a value of another type silently gives the fallback.
        return command.get(key) instanceof MachineConfigValue.BooleanValue value
            ? value.value()
            : fallback;
    }

    static String text(MachineConfigCommand command, String key, String fallback) {
        return command.get(key) instanceof MachineConfigValue.TextValue value ? value.text() : fallback;
    }

    static MachineConfigField mode() {
        // The alias lists follow the order of the values, so the first list belongs to "auto".
        return MachineConfigField.enumField(
            "mode",
            List.of("auto", "manual_target", "aim_only", "release"),
            List.of(List.of("自动", "恢复自动"),
                List.of("射击", "瞄准射击", "手动目标"),
                List.of("仅瞄准", "瞄准"),
                List.of("释放", "归还")));
    }

    static MachineConfigField action() {
        return MachineConfigField.enumField(
            "action",
            List.of("move", "stop", "reset"),
            List.of(List.of("移动", "转动"),
                List.of("停止"),
                List.of("回零", "复位")));
    }

    /**
     * Aliases are stored lowercased to match canonical's lowercasing, so "autoTarget" is stored as
     * "autotarget" and still matches input typed in any case.
     */
    private static Map<String, String> aliases() {
        Map<String, String> map = new HashMap<>();
        pair(map, "angle", "角度", "目标角", "目标角度");
        pair(map, "min_angle", "最小角度", "下限", "min");
        pair(map, "max_angle", "最大角度", "上限", "max");
        pair(map, "action", "操作", "动作");
        pair(map, "mode", "模式");
        pair(map, "target", "目标", "坐标", "目标坐标");
        pair(map, "target_id", "目标id", "目标编号", "锁定目标");
        pair(map, "clear_target", "清除目标", "取消锁定");
        pair(map, "safe_zones", "安全区", "安全区域");
        pair(map, "clear_safe_zones", "清空安全区");
        pair(map, "ignore_names", "忽略名单", "识别名单", "友军名单");
        pair(map, "identification_code", "识别码", "识别过滤码");
        pair(map, "auto_target", "自动选敌", "自动锁定", "autoTarget");
        pair(map, "line_of_sight", "视线", "视线检测", "linesight");
        pair(map, "prefer_high_arc", "优先高抛", "高抛", "preferhigharc");
        pair(map, "yaw", "偏航", "偏航角");
        pair(map, "pitch", "俯仰", "俯仰角");
        pair(map, "resume_rotation", "恢复旋转", "恢复传动", "恢复轴传动");
        pair(map, "enabled", "启用", "启用干扰");
        pair(map, "powered", "开火", "激活");
        pair(map, "name", "名称", "名字");
        pair(map, "code", "身份码", "应答码");
        String[][] categories = {
            {"player", "玩家"}, {"sable", "物理结构"}, {"contraption", "动态结构"},
            {"mob", "生物"}, {"projectile", "弹射物"}, {"animal", "动物"}, {"item", "物品"}
        };
        // Each category yields two keys; "player" gives detect_player and target_player, so seven
        // categories add fourteen keys.
        for (String[] category : categories) {
            pair(map, "detect_" + category[0], "探测" + category[1]);
            pair(map, "target_" + category[0], "攻击" + category[1]);
        }
        return Map.copyOf(map);
    }

    /**
     * The canonical name itself is not inserted; it reaches itself through canonical's
     * getOrDefault fallback.
     */
    private static void pair(Map<String, String> map, String canonical, String... aliases) {
        for (String alias : aliases) {
            map.put(alias.toLowerCase(Locale.ROOT), canonical);
        }
    }
}
