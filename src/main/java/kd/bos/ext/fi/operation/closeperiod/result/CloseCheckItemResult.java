/*
 * Carries one close check item's name, description and icon, the form to open for handling it with
 * that form's parameter, and an error level. buildFailed fills every field except the level, which
 * keeps its default until setErrorLevel changes it.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 结账检查项结果
 *
 */
public class CloseCheckItemResult {
    private String name;
    private String description;
    private String icon;
    private String linkFormId;
    private String linkParam;
    /**
     * Every result from buildFailed gets this default; call setErrorLevel after building to use
     * another level.
     */
    private ErrorLevel errorLevel = ErrorLevel.Error;

    /**
     * 未通过的检查项，错误级别默认为 Error
     *
     * @param name 检查项名称
     * @param description 说明
     * @param icon 图标
     * @param linkFormId 处理问题时打开的表单，可为空
     * @param linkParam 打开该表单的参数，可为空
     */
    public static CloseCheckItemResult buildFailed(String name, String description, String icon,
            String linkFormId, String linkParam) {
        // Uses the implicit public constructor, so any field not passed here stays null.
        CloseCheckItemResult result = new CloseCheckItemResult();
        result.name = name;
        result.description = description;
        result.icon = icon;
        result.linkFormId = linkFormId;
        result.linkParam = linkParam;
        return result;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getLinkFormId() {
        return linkFormId;
    }

    public String getLinkParam() {
        return linkParam;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
}
