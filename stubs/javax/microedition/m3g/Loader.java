package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the handset's M3G (JSR 184) Loader: reads an uncompressed .m3g file from the
 * running MIDlet's resources, builds its worlds, groups, cameras, lights and meshes with their
 * user IDs, parent links and active cameras, and skips every other object by its length.
 * It sits outside the MIDlet's class loader, so it reads the resource through the host.
 */
public class Loader {
   private static final byte[] IDENTIFIER = new byte[] {(byte)0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte)0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
   private final byte[] data;
   private int position;
   // object i of the file at index i: 0 is null, 1 the header, null where an object is skipped
   private final Vector objects = new Vector();
   private final Vector referenced = new Vector();

   private Loader(byte[] data) {
      this.data = data;
      this.objects.addElement(null);
   }

   /**
    * the root-level objects of the file: those that no other object in it references
    */
   public static Object3D[] load(String name) throws IOException {
      InputStream in = MIDletBridge.getResourceAsStream(Loader.class, name);
      if (in == null) {
         throw new IOException("no resource " + name);
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];

      for(int count = in.read(buffer); count > 0; count = in.read(buffer)) {
         bytes.write(buffer, 0, count);
      }

      in.close();

      try {
         return new Loader(bytes.toByteArray()).parse();
      } catch (RuntimeException ex) {
         // a read past the end, a reference of the wrong type or a node with two parents
         throw new IOException(name + " is not a valid M3G file: " + ex);
      }
   }

   private Object3D[] parse() throws IOException {
      for(int i = 0; i < IDENTIFIER.length; ++i) {
         if ((byte)this.readByte() != IDENTIFIER[i]) {
            throw new IOException("not an M3G file");
         }
      }

      while(this.position < this.data.length) {
         int start = this.position;
         int compression = this.readByte();
         int end = start + this.readInt();
         this.readInt();
         if (compression != 0) {
            throw new IOException("compressed sections are not supported");
         }

         Adler32 checksum = new Adler32();
         checksum.update(this.data, start, end - 4 - start);
         this.position = end - 4;
         if (this.readInt() != (int)checksum.getValue()) {
            throw new IOException("section checksum does not match");
         }

         this.position = start + 9;

         while(this.position < end - 4) {
            int type = this.readByte();
            int length = this.readInt();
            int next = this.position + length;
            this.objects.addElement(this.readObject(type));
            this.position = next;
         }

         this.position = end;
      }

      Vector roots = new Vector();

      for(int i = 0; i < this.objects.size(); ++i) {
         Object object = this.objects.elementAt(i);
         if (object != null && !this.referenced.contains(object)) {
            roots.addElement(object);
         }
      }

      Object3D[] result = new Object3D[roots.size()];
      roots.copyInto(result);
      return result;
   }

   private Object3D readObject(int type) throws IOException {
      Object3D object;
      switch(type) {
      case 5:
         object = new Camera();
         break;
      case 9:
         object = new Group();
         break;
      case 12:
         object = new Light();
         break;
      case 14:
         object = new Mesh();
         break;
      case 22:
         object = new World();
         break;
      // Unlike M3G, which builds every object type and follows external references, any other type
      // is kept as null: references to it read as null, and its own references are never read.
      default:
         return null;
      }

      // Object3D: user ID, animation tracks, user parameters
      object.userID = this.readInt();
      int skip = 4 * this.readInt();
      this.position += skip;

      for(int count = this.readInt(); count > 0; --count) {
         this.readInt();
         skip = this.readInt();
         this.position += skip;
      }

      // Transformable: component transform (10 floats), general transform (16 floats)
      if (this.readByte() != 0) {
         this.position += 40;
      }

      if (this.readByte() != 0) {
         this.position += 64;
      }

      // Node: rendering and picking flags, alpha factor, scope, then the alignment if present
      this.position += 7;
      if (this.readByte() != 0) {
         this.position += 10;
      }

      if (object instanceof Group) {
         for(int count = this.readInt(); count > 0; --count) {
            Node child = (Node)this.readReference();
            if (child != null) {
               ((Group)object).addChild(child);
            }
         }
      }

      if (object instanceof World) {
         ((World)object).setActiveCamera((Camera)this.readReference());
      }

      return object;
   }

   /**
    * an object read earlier, or null for index 0 and for an object of a type this stand-in skips
    */
   private Object3D readReference() throws IOException {
      int index = this.readInt();
      if (index < 0 || index >= this.objects.size()) {
         throw new IOException("reference to object " + index + " before it is read");
      }

      Object3D object = (Object3D)this.objects.elementAt(index);
      this.referenced.addElement(object);
      return object;
   }

   private int readByte() {
      return this.data[this.position++] & 0xFF;
   }

   private int readInt() {
      return this.readByte() | this.readByte() << 8 | this.readByte() << 16 | this.readByte() << 24;
   }
}
