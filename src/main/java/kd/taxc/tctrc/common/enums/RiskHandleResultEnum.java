/*
 * Maps each handling outcome to the string code stored for it.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险处理结果：正常、有风险
 */
public enum RiskHandleResultEnum {
    NORMAL("1"),
    RISK("2");

    private final String code;

    RiskHandleResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
