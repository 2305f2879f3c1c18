// Stand-in of the kd.bos platform (not its code): formula context of a conversion rule, on its active row.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;

public class CRExpressionContext extends ExpressionContext {
    private final DynamicObject activeRow;

    public CRExpressionContext(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }
}
