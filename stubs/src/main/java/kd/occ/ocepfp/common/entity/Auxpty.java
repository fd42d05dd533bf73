// Stand-in for the portal framework's auxiliary property (kd.occ.ocepfp): a spec with its display name, which is also its text.
package kd.occ.ocepfp.common.entity;

public class Auxpty {
    private String auxptyName;

    public Auxpty(String auxptyName) {
        this.auxptyName = auxptyName;
    }

    public String getAuxptyName() {
        return auxptyName;
    }

    public void setAuxptyName(String auxptyName) {
        this.auxptyName = auxptyName;
    }

    @Override
    public String toString() {
        return auxptyName;
    }
}
