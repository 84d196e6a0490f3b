/*
 * Keys held in a risk's risktype field; RiskCalculateTask compares them via getKey to choose how a
 * risk is evaluated.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险类型：数值指标、数据比对
 */
public enum RiskTypeEnum {
    NUMBER("1"),
    VERIFY("2");

    private final String key;

    RiskTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
