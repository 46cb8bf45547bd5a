package javax.microedition.m3g;

import java.util.Vector;

/**
 * Stand-in for the handset's M3G (JSR 184) Group, with the real API's rules: a node already
 * under a parent is refused, and removing a node that is not a child does nothing.
 */
public class Group extends Node {
   private Vector children = new Vector();

   public void addChild(Node child) {
      // Unlike M3G, this accepts a World or an ancestor.
      if (child.parent != null) {
         throw new IllegalArgumentException("the node already has a parent");
      }

      child.parent = this;
      this.children.addElement(child);
   }

   public void removeChild(Node child) {
      if (child != null && child.parent == this) {
         child.parent = null;
         this.children.removeElement(child);
      }
   }

   public Object3D find(int userID) {
      Object3D found = super.find(userID);

      for(int i = 0; found == null && i < this.children.size(); ++i) {
         found = ((Node)this.children.elementAt(i)).find(userID);
      }

      return found;
   }
}
