/*
 * Defines three risk figures, each with a code, a display name and a value type. The name is
 * loaded from the multi-language bridge once, when each constant is built. All three start with
 * value type "0". The setters change a single shared constant, so every caller sees the change.
 */
package kd.taxc.tctrc.mservice.constant;

import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;

public enum RiskSkillEnum {
    YXFXS("yxfxs", new MultiLangEnumBridge("本月运行风险数", "RiskSkillEnum_3", "taxc-tctrc-mservice"), "0"),
    FXFXS("fxfxs", new MultiLangEnumBridge("本月发现风险数", "RiskSkillEnum_1", "taxc-tctrc-mservice"), "0"),
    DCLFXSL("dclfxsl", new MultiLangEnumBridge("待处理风险数量", "RiskSkillEnum_2", "taxc-tctrc-mservice"), "0");
    private String number;
    private String name;
    private String valueType;

    RiskSkillEnum(String number, MultiLangEnumBridge multiLangEnumBridge, String valueType) {
        this.number = number;
        this.name = multiLangEnumBridge.loadKDString();
        this.valueType = valueType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

}
