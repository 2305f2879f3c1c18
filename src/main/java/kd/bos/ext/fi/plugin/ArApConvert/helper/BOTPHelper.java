/*
 * Validates the entry-row grouping policy of a BOTP conversion rule and stops the push with a
 * KDBizException when entry rows would be merged.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;

public class BOTPHelper {

    /**
     * 检查转换规则中的单据体行合并策略，不允许分录行合并时抛出异常。
     * @param rule 转换规则
     */
    public static void checkGroupByModeStrategy(ConvertRuleElement rule) {
        int groupByMode2 = rule.getGroupByPolicy().getGroupByMode2().getValue();
        String groupByField2 = rule.getGroupByPolicy().getGroupByField2();
        // Mode 0 is rejected outright, and mode 2 only when a group-by field is set; mode 2 with
        // an empty field, or mode 1, passes.
        if(0 == groupByMode2 || (2 == groupByMode2 && !ObjectUtils.isEmpty(groupByField2))) {
            // 不允许分录合并
            throw new KDBizException(ResManager.loadKDString("下推单据不允许分录行合并，请修改转换规则分单合并的单据体行合并策略。", "BOTPHelper_3", "bos-ext-fi"));
        }
    }
}
