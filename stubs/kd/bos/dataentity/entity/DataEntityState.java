// Stand-in of the kd.bos platform (not its code): the state flags of a row.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean pushChanged;

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
