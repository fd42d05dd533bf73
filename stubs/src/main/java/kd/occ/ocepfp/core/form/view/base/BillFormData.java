// Stand-in for the portal framework's bill form data (kd.occ.ocepfp): form data plus spec and image-group values.
package kd.occ.ocepfp.core.form.view.base;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.occ.ocepfp.common.entity.ImgObject;

public class BillFormData extends AbstractFormData {
    public BillFormData(MainEntityType type) {
        super(type);
    }

    public void updateAuxpty(String parentAuxptyId, String fieldKey, long id) {
        updateValue(fieldKey, id);
    }

    public void updateImgGroup(String key, List<ImgObject> imgs) {
        updateValue(key, imgs);
    }
}
