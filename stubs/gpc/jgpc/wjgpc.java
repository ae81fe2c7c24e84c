// Stand-in for the Java binding of the GPC polygon clipper: the wrapper object the callers
// create. The callers never use it beyond creating it, so it is empty.
package gpc.jgpc;

public class wjgpc {

    /** The wrapper object the callers create; it holds nothing. */
    public wjgpc() {
    }
}
