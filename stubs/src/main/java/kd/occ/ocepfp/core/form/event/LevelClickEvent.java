// Stand-in for the portal framework's tree-node click (kd.occ.ocepfp): the tree control and the clicked node's key.
package kd.occ.ocepfp.core.form.event;

public class LevelClickEvent extends ClickEvent {
    public LevelClickEvent(String id, Object pkValue) {
        super(id, null, null, pkValue, null, null);
    }
}
