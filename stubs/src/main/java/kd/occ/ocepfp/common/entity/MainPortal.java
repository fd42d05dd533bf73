// Stand-in for the portal framework's portal description (kd.occ.ocepfp): handed to the gateway, never read.
package kd.occ.ocepfp.common.entity;

public class MainPortal {
}
