package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Node: a node has at most one parent.
 */
public abstract class Node extends Transformable {
   Node parent;
}
