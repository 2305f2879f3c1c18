// Stand-in of the kd.bos platform (not its code): args of AbstractConvertPlugIn.initVariable.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
