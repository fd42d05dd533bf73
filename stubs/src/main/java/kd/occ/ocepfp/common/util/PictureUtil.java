// Stand-in for the portal framework's picture helper (kd.occ.ocepfp): file server = system property "ocolsm.fileserver", local default.
package kd.occ.ocepfp.common.util;

public class PictureUtil {
    public static String getFileServerUrl() {
        return System.getProperty("ocolsm.fileserver", "http://localhost:8080/fs/");
    }
}
