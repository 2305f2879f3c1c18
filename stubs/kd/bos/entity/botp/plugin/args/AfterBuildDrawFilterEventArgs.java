// Stand-in of the kd.bos platform (not its code): args of AbstractConvertPlugIn.afterBuildDrawFilter.
package kd.bos.entity.botp.plugin.args;

public class AfterBuildDrawFilterEventArgs {
}
