/*
 * Checks which group-by settings make BOTPHelper.checkGroupByModeStrategy reject a conversion rule
 * by throwing KDBizException.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;

class BOTPHelperTest {

	private static boolean refused(int mode, String field) {
		ConvertRuleElement rule = new ConvertRuleElement();
		rule.getGroupByPolicy().setGroupByMode2(mode);
		rule.getGroupByPolicy().setGroupByField2(field);
		try {
			BOTPHelper.checkGroupByModeStrategy(rule);
			return false;
		} catch (KDBizException e) {
			return true;
		}
	}

	@Test
	void rulesMergingEntryRowsRefused() {
		// Mode 0 without a field and mode 2 with a field are refused; mode 1, and mode 2 with a
		// null or empty field, pass. One string shows all five outcomes in a single failure.
		assertEquals("true true false false false", refused(0, null) + " " + refused(2, "e_material") + " "
				+ refused(1, null) + " " + refused(2, null) + " " + refused(2, ""));
	}
}
