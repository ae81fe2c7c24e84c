// Stand-in for the Java binding of the GPC polygon clipper: the class that holds the
// clipping operation enum. Written from how the callers use it.
package gpc.jgpc;

public class jgpc {

    /** The clipping operations; GPC_DIFF is subject minus clip. */
    public enum gpc_op { GPC_DIFF, GPC_INT, GPC_XOR, GPC_UNION }
}
