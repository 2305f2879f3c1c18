// Stand-in of the kd.bos platform (not its code): base of operation business rules.
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOpBizRuleAction {
    /** The operation's metadata, keys "type" and "key". */
    protected Map<String, Object> operateMeta;

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    // host's part
    public void setOperateMeta(Map<String, Object> operateMeta) {
        this.operateMeta = operateMeta;
    }
}
