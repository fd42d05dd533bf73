// Stand-in for the portal framework's constants (kd.occ.ocepfp): the compare operators of a list filter.
package kd.occ.ocepfp.common.constant;

public class Enums {
    public enum SqlCompareOperator { equal }
}
