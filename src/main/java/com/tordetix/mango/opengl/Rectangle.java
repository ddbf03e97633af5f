/*
 * An integer rectangle with public fields, used for clipping. It offers containment and overlap
 * tests, intersection and union either in place or as a new rectangle, and value equality over all
 * four fields.
 */
package com.tordetix.mango.opengl;

public class Rectangle {

   public Rectangle(int x, int y, int width, int height) {
      super();
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public int x;
   public int y;

   public int width;
   public int height;

   /**
    * Grows this rectangle in place to the bounding box of both. Example: (0,0,10,10) with
    * (5,5,10,10) becomes (0,0,15,15).
    */
   public void expandToInclude(Rectangle r) {

      int sMinX = this.x < r.x ? this.x : r.x;
      int sMinY = this.y < r.y ? this.y : r.y;
      int sMaxX = this.x + this.width > r.x + r.width ? this.x + this.width : r.x + r.width;
      int sMaxY = this.y + this.height > r.y + r.height ? this.y + this.height : r.y + r.height;

      this.x = sMinX;
      this.y = sMinY;
      this.width = sMaxX - sMinX;
      this.height = sMaxY - sMinY;
   }

   /**
    * Half-open: the left and top edges are inside, the right and bottom edges are not. So
    * (0,0,10,10) contains (9,9) but not (10,10).
    */
   public boolean containsPoint(int aX, int aY) {
      return aX >= this.x && aY >= this.y && aX - this.x < this.width && aY - this.y < this.height;
   }

   /**
    * Edges may touch, so an area exactly equal to this rectangle counts as contained.
    */
   public boolean containsArea(int aX, int aY, int aWidth, int aHeight) {
      return aX >= this.x && aY >= this.y && aX + aWidth <= this.x + this.width && aY + aHeight <= this.y + this.height;
   }

   public boolean containsRectangle(Rectangle r) {
      return r.x >= this.x && r.y >= this.y && r.x + r.width <= this.x + this.width && r.y + r.height <= this.y + this.height;
   }

   /**
    * Clips this rectangle in place to its overlap with r.
    */
   public void intersect(Rectangle r) {

      if (this == r) {
         return;
      }

      int left = this.x > r.x ? this.x : r.x;
      int top = this.y > r.y ? this.y : r.y;
      int right = this.x + this.width < r.x + r.width ? this.x + this.width : r.x + r.width;
      int bottom = this.y + this.height < r.y + r.height ? this.y + this.height : r.y + r.height;

      // Each axis is checked on its own; if the edges cross, that axis collapses to position 0 and
      // size 0. Example: (0,0,10,10) with (5,5,10,10) gives (5,5,5,5). With (20,0,5,5) it gives x
      // 0 and width 0, but y 0 and height 5.
      this.x = right < left ? 0 : left;
      this.y = bottom < top ? 0 : top;
      this.width = right < left ? 0 : right - left;
      this.height = bottom < top ? 0 : bottom - top;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if(!(o instanceof Rectangle)) {
         return false;
      }
      Rectangle r = (Rectangle)o;
      return r.x == this.x && r.y == this.y && r.width == this.width && r.height == this.height;
   }

   /**
    * Uses the same rule as intersect, but returns a new rectangle and leaves both inputs
    * unchanged. For the same object it returns a copy.
    */
   public Rectangle intersection(Rectangle r) {

      if (this == r) {
         return new Rectangle(this.x, this.y, this.width, this.height);
      }

      int wLeft = this.x > r.x ? this.x : r.x;
      int wTop = this.y > r.y ? this.y : r.y;
      int wRight = this.x + this.width < r.x + r.width ? this.x + this.width : r.x + r.width;
      int wBottom = this.y + this.height < r.y + r.height ? this.y + this.height : r.y + r.height;

      return new Rectangle(wRight < wLeft ? 0 : wLeft, wBottom < wTop ? 0 : wTop, wRight < wLeft ? 0 : wRight - wLeft,
         wBottom < wTop ? 0 : wBottom - wTop);
   }

   /**
    * The comparisons are strict, so rectangles that only share an edge do not intersect:
    * (10,0,5,5) misses (0,0,10,10).
    */
   public boolean intersects(int aX, int aY, int aWidth, int aHeight) {
      return aX < this.x + this.width && aY < this.y + this.height && aX + aWidth > this.x && aY + aHeight > this.y;
   }

   public boolean intersectsRectangle(Rectangle r) {
      return r == this ? true : this.intersects(r.x, r.y, r.width, r.height);
   }

   @Override
   public int hashCode() {
      // Equal rectangles give equal hashes, as equals needs. The XOR also maps (1,2,0,0) and
      // (2,1,0,0) to the same value.
      return this.x ^ this.y ^ this.width ^ this.height;
   }

   /**
    * A rectangle with zero or negative width or height is empty, such as one collapsed by
    * intersect.
    */
   public boolean isEmpty() {
      return this.width <= 0 || this.height <= 0;
   }

   /**
    * Works like expandToInclude, but returns a new rectangle and leaves this one unchanged.
    */
   public Rectangle union(Rectangle r) {
      int sMinX = this.x < r.x ? this.x : r.x;
      int sMinY = this.y < r.y ? this.y : r.y;
      int sMaxX = this.x + this.width > r.x + r.width ? this.x + this.width : r.x + r.width;
      int sMaxY = this.y + this.height > r.y + r.height ? this.y + this.height : r.y + r.height;

      return new Rectangle(sMinX, sMinY, sMaxX - sMinX, sMaxY - sMinY);
   }

   @Override
   public String toString() {
      return "Rectangle {"
         + this.x
         + ", "
         + this.y
         + ", "
         + this.width
         + ", "
         + this.height + "}";
   }
}
