/*
 * Checks that three RiskSkillEnum constants return their Chinese display names from getName. The
 * example prints these same names in its enum dump.
 */
package kd.taxc.tctrc.mservice.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RiskSkillEnumTest {
    @Test
    void namesLoadThroughMultiLangEnumBridge() {
        assertEquals("本月运行风险数", RiskSkillEnum.YXFXS.getName());
        assertEquals("本月发现风险数", RiskSkillEnum.FXFXS.getName());
        assertEquals("待处理风险数量", RiskSkillEnum.DCLFXSL.getName());
    }
}
