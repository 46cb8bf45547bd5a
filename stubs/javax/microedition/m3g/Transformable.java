package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G (JSR 184) Transformable: keeps the translation and the
 * orientation (a unit quaternion x, y, z, w) that the game sets.
 */
public abstract class Transformable extends Object3D {
   float[] translation = new float[3];
   float[] orientation = new float[] {0.0F, 0.0F, 0.0F, 1.0F};

   public void setTranslation(float tx, float ty, float tz) {
      this.translation = new float[] {tx, ty, tz};
   }

   public void translate(float tx, float ty, float tz) {
      this.translation[0] += tx;
      this.translation[1] += ty;
      this.translation[2] += tz;
   }

   public void setOrientation(float angle, float ax, float ay, float az) {
      this.orientation = quaternion(angle, ax, ay, az);
   }

   /**
    * orientation × rotation, so the new rotation applies in the node's own frame
    */
   public void postRotate(float angle, float ax, float ay, float az) {
      float[] a = this.orientation;
      float[] b = quaternion(angle, ax, ay, az);
      this.orientation = new float[] {
         a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
         a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
         a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
         a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
   }

   private static float[] quaternion(float angle, float ax, float ay, float az) {
      float length = (float)Math.sqrt((double)(ax * ax + ay * ay + az * az));
      double half = Math.toRadians((double)angle) / 2.0;
      // A zero axis yields NaN here, while M3G throws unless the angle is zero.
      float scale = (float)Math.sin(half) / length;
      return new float[] {ax * scale, ay * scale, az * scale, (float)Math.cos(half)};
   }
}
