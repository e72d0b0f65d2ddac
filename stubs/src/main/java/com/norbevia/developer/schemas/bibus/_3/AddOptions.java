// Stand-in for the BI bus SDK bean AddOptions: options of a content store add.
package com.norbevia.developer.schemas.bibus._3;

public class AddOptions implements java.io.Serializable {
    private UpdateActionEnum updateAction;

    public AddOptions() { }

    public UpdateActionEnum getUpdateAction() { return updateAction; }
    public void setUpdateAction(UpdateActionEnum updateAction) { this.updateAction = updateAction; }
}
