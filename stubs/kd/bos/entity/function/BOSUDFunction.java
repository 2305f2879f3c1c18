// Stand-in of the kd.bos platform (not its code): a user-defined formula function.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {
    String getName();

    BOSUDFunction getInstance(ExpressionContext expContext);

    Object call(Object... args);
}
