// Stand-in for the host platform (kd.bos): the kind of a DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
