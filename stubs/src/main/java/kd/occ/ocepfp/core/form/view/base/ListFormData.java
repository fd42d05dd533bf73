// Stand-in for the portal framework's list form data (kd.occ.ocepfp): form data whose entry holds the page's rows.
package kd.occ.ocepfp.core.form.view.base;

import kd.bos.entity.MainEntityType;

public class ListFormData extends AbstractFormData {
    public ListFormData(MainEntityType type) {
        super(type);
    }
}
