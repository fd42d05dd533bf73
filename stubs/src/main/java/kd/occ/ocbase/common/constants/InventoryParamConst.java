// Stand-in for the shop base module's inventory parameter constants (kd.occ.ocbase): only constructed.
package kd.occ.ocbase.common.constants;

public class InventoryParamConst {
}
