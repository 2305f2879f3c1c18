// Stand-in of the kd.bos platform (not its code): one message of a validate result.
package kd.bos.entity.validate;

public class OperateErrorInfo {
    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
