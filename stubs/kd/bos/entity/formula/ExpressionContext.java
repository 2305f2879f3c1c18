// Stand-in of the kd.bos platform (not its code): context a formula runs in.
package kd.bos.entity.formula;

public class ExpressionContext {
}
