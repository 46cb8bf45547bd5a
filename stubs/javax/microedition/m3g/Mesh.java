package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Mesh: the placeholders have no geometry to keep.
 */
public class Mesh extends Node {
}
