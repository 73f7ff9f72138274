/*
 * Draws a 3D model of vertices, edges and triangles into an AWT canvas, turning it with a rotation
 * matrix each frame or under mouse drags. Each paint clears the frame, rotates, scales and centres
 * every vertex into projectedPoints, then draws in one of two ways. Modes 1 and 2 raster edges and
 * triangles into the pixels and depthBuffer arrays through plotPixel; the class also acts as the
 * ImageProducer behind offscreenImage, which copies those pixels into a back buffer. Any other
 * mode draws a wireframe with AWT Graphics instead. The result goes to the screen in one
 * drawImage.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Consumer bookkeeping and plotPixel are synchronized on this instance; the drawing methods share
 * the screenX, screenY and vertexDepth scratch arrays, so they must not run at the same time.
 */
final class Scene3DView extends Canvas implements ImageProducer {
   /**
    * When true, paint writes each vertex's index in parentheses, followed by its depth truncated
    * to int, at its screen position.
    */
   boolean showVertexLabels = false;
   // blend weights of the new and the stored pixel colour
   float shadeWeight = 1.0f;
   /**
    * With the defaults 1 and 0, plotPixel keeps whichever colour wins the depth test. Other values
    * mix the two colours, and each weighted channel sum must stay within 0 to 255, or the Color
    * constructor throws.
    */
   float shadeBlend = 0.0f;
   /**
    * These counts bound the loops in paint, so sourcePoints, edgeIndices, faceIndices and the
    * colour index arrays must each have at least that many rows.
    */
   int vertexCount = 0, edgeCount = 0, faceCount = 0;
   /**
    * Model coordinates as [vertex][x, y, z]; paint reads them each frame and never writes them.
    */
   float[][] sourcePoints;
   /**
    * Rotated and scaled coordinates per vertex, rewritten by every paint. Screen positions add
    * offsetX and offsetY to entries 0 and 1, and entry 2 is the depth.
    */
   double[][] projectedPoints;
   /**
    * Each edge row needs two vertex indices and each face row three; paint and the raster methods
    * read no further entries.
    */
   int[][] edgeIndices, faceIndices;
   /**
    * Rows hold red, green and blue in 0 to 255; faceColorIndex and edgeColorIndex pick one row per
    * face or edge.
    */
   int[][] palette;
   int[] faceColorIndex, edgeColorIndex;
   /**
    * Subtracted from each vertex before rotation, so the model turns about this point.
    */
   float centerX, centerY, centerZ;
   /**
    * The literal is a float, so the stored value is the float nearest 0.7 widened to double.
    */
   double scale = 0.7f; 
   /**
    * Output slots of transformPoint; paint copies them into projectedPoints right after each call.
    */
   double viewX = 0.0, viewY = 0.0, viewZ = 0.0;
   /**
    * Scratch for the current edge or triangle; drawEdge and drawFace overwrite and reorder these
    * in place on every call.
    */
   double[] vertexDepth = new double[3];
   int[] screenX = new int[3], 
         screenY = new int[3]; 
   // rotation axis: 0 = x, 1 = y, otherwise z
   int axis = 0; 
   /**
    * Added after projection to place the rotated model's origin on the canvas.
    */
   float offsetX, offsetY;
   // transformation matrix
   double mat00 = 1.0, mat01 = 0.0, mat02 = 0.0, 
          mat10 = 0.0, mat11 = 1.0, mat12 = 0.0, 
          mat20 = 0.0, mat21 = 0.0, mat22 = 1.0;
   /**
    * Radians turned by each applyRotation call, so each paint while animating; mouseDrag
    * overwrites it for a moment and then restores it.
    */
   double angle = 0.17453277777777776; 
   // start pose in radians, applied about x, then y, then z
   double angleX = 0.0, angleY = 0.0, angleZ = 0.0;
   double translateX = 0.0, translateY = 0.0, translateZ = 0.0;
   /**
    * Multiplies angle to reverse the turn without changing its size; the shown code only sets 1 or
    * -1.
    */
   int rotationSign = 1;
   /**
    * 1 fills triangles with flat shading, 2 fills them as spans with light ends, and any other
    * value draws a wireframe with AWT calls.
    */
   int renderMode = 0;
   /**
    * isBackFace writes faceNormalZ and fillSpans reads it in mode 1, so it holds the normal of the
    * face tested last; the cross fields are its intermediates.
    */
   double faceNormalZ = 0.0, crossX = 0.0, crossY = 0.0, crossZ = 0.0,
          crossLength = 0.0;
   /**
    * Four slots, so drawPolygon gets the triangle with its first vertex repeated at the end.
    */
   int quadX[] = new int[4], quadY[] = new int[4];
   /**
    * Back buffer for paint; it is created on the first paint, since createImage(width, height) can
    * return null before the component is displayable.
    */
   Image buffer = null;
   Graphics bufferGraphics;
   int width, height;
   /**
    * Background channels used by clearBuffer for each new frame.
    */
   int bgRed = 0, bgGreen = 0, bgBlue = 0;
   /**
    * Set by the mouse handlers; paint draws the caption only while this is true.
    */
   boolean hovering = false;
   /**
    * Pointer position at the last mouseDown or mouseDrag, the base for the next drag delta.
    */
   int lastMouseX, lastMouseY;
   /**
    * When true, each paint first advances the rotation by one step.
    */
   boolean animating = true;
   boolean watermarkDisabled = false;
   //--------------------------------------------------------------------------
   private ColorModel colorModel = ColorModel.getRGBdefault();
   /**
    * Consumers registered through addConsumer; startProduction sends the whole frame to each of
    * them.
    */
   private Vector consumers = new Vector();
   /**
    * Row-major frame of width * height entries; pixel (x, y) is at index y * width + x.
    */
   int pixels[];
   /**
    * Depth per pixel, in the same layout as pixels; -Double.MAX_VALUE marks a pixel no surface has
    * written this frame.
    */
   double[] depthBuffer;
   /**
    * Image built on this producer; drawing it after flush pulls the current pixels through
    * startProduction.
    */
   Image offscreenImage;
   /**
    * clearBuffer resets this to the background colour; mode 2 uses it for the interior of each
    * span.
    */
   int edgeColor = Color.black.getRGB();
   /**
    * Colour of the first and last pixel of each span in mode 2.
    */
   int highlightColor = Color.white.getRGB();
   //==========================================================================
   //==========================================================================
   public Scene3DView(int w, int h)
   {
      // Both arrays are sized from these values once, so later size changes are not carried into
      // the raster.
      width = w; height = h;
      // Sets the component's size so it matches the raster dimensions.
      resize(width, height); 

      pixels = new int[width * height];
      depthBuffer = new double[width * height];
      // Component.createImage with a producer builds an image that fetches its data from this
      // object's startProduction.
      offscreenImage = createImage(this);
   }
   //==========================================================================
   //==========================================================================
   public final synchronized void plotPixel(int x, int y, double z, int color) 
   {
      // Pixels off the canvas are dropped, so callers may pass unclipped coordinates.
      if ( x < 0 || x >= width || y < 0 || y >= height ) return;
      int zIndex = y * width + x;
      // The first write to a pixel takes colour and depth as given, with no blending, so the
      // background never mixes into a surface.
      if ( depthBuffer[zIndex] == -Double.MAX_VALUE ) 
      { depthBuffer[zIndex] = z; pixels[zIndex] = color; return; }

      // Wenn aktuell gewünschte Pixelposition dem Betrachter näher als der 
      // bisherige Pixel ist, dann aktuellen Tiefenpuffer Wert durch den des 
      // gewünschten Pixels ersetzen.
      if ( ! ( z > depthBuffer[zIndex] ) ) 
      {
         // Only the low 24 bits are read; alpha is ignored.
         int red1 = ( color & 0xFF0000 ) >> 16; 
         int green1 = ( color & 0x00FF00 ) >> 8; 
         int blue1 = ( color & 0x0000FF ); 
         int red2 = ( pixels[zIndex] & 0xFF0000 ) >> 16; 
         int green2 = ( pixels[zIndex] & 0x00FF00 ) >> 8; 
         int blue2 = ( pixels[zIndex] & 0x0000FF ); 

         // Rebuilding through Color sets alpha to 255 on every stored pixel.
         pixels[zIndex] = new Color((int)(red1 * shadeBlend 
         + red2 * shadeWeight), (int)(green1 * shadeBlend 
         + green2 * shadeWeight),(int)(blue1 
         * shadeBlend + blue2 * shadeWeight)).getRGB();

         return;
      }
      // A larger z wins: with stored depth 5 and incoming 8, depth becomes 8 and, with the default
      // weights, the new colour replaces the old.
      depthBuffer[zIndex] = z;

      int red1 = ( color & 0xFF0000 ) >> 16; 
      int green1 = ( color & 0x00FF00 ) >> 8; 
      int blue1 = ( color & 0x0000FF ); 
      int red2 = ( pixels[zIndex] & 0xFF0000 ) >> 16; 
      int green2 = ( pixels[zIndex] & 0x00FF00 ) >> 8; 
      int blue2 = ( pixels[zIndex] & 0x0000FF ); 

      pixels[zIndex] = new Color((int)( red1 * shadeWeight 
      + red2 * shadeBlend ), (int)( green1 * shadeWeight 
      + green2 * shadeBlend ),(int)( blue1 * shadeWeight 
      + blue2 * shadeBlend )).getRGB();
   }
   //==========================================================================
   //==========================================================================
   public final synchronized void addConsumer(ImageConsumer ic)
   {
      // A consumer already in the list is skipped, so it never gets the header calls twice.
      if ( isConsumer(ic) ) return;
      consumers.addElement(ic);
      // The hints promise each frame as a single top-down pass, matching the one full-frame
      // setPixels call.
      ic.setHints( ImageConsumer.TOPDOWNLEFTRIGHT |
                   ImageConsumer.SINGLEPASS);
      ic.setDimensions(width, height);
      ic.setProperties( new Hashtable() );
      ic.setColorModel(colorModel);
   }
   //==========================================================================
   //==========================================================================
   public final synchronized boolean isConsumer(ImageConsumer ic)
   { return consumers.contains(ic); }
   //==========================================================================
   //==========================================================================
   public final synchronized void removeConsumer(ImageConsumer ic)
   { consumers.removeElement(ic); }
   //==========================================================================
   //==========================================================================
   public final void startProduction(ImageConsumer ic)
   {
      // It registers ic if needed, then sends the same frame to every registered consumer, not
      // only to ic.
      addConsumer(ic);
      Enumeration list = consumers.elements();
      ImageConsumer c;
      
      while ( list.hasMoreElements() ) 
      {
         c = (ImageConsumer)list.nextElement();
         // Offset 0 and scansize width describe the row-major layout of pixels.
         c.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
         // SINGLEFRAMEDONE marks this frame as complete while leaving consumers registered for
         // later frames.
         c.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
      }
   }
   //==========================================================================
   //==========================================================================
   public final void requestTopDownLeftRightResend(ImageConsumer ic)
   {
      // Not needed to be implemented.
   }
   //==========================================================================
   //==========================================================================
   public final void allocateProjected()
   {
      // Must run after vertexCount is set and before the first paint, and again whenever
      // vertexCount changes, since paint writes one row per vertex.
      projectedPoints = new double[vertexCount][3];
   }
   //==========================================================================
   //==========================================================================
   public final void resetRotation()
   {
      // Restores the identity, discarding every rotation built up by animation and drags.
      mat00 = 1.0; mat01 = 0.0; mat02 = 0.0;
      mat10 = 0.0; mat11 = 1.0; mat12 = 0.0;
      mat20 = 0.0; mat21 = 0.0; mat22 = 1.0;
   }
   //==========================================================================
   //==========================================================================
   public final void applyRotation()
   {
      // Multiplies the current matrix on the right by a turn of rotationSign * angle about the
      // chosen axis, so the new turn adds to the current orientation; only the two matrix columns
      // of the other axes change.
      double angleCosine, angleSine;

      angleCosine = Math.cos(rotationSign * angle);
      angleSine = Math.sin(rotationSign * angle);

      // Each new entry must be built from the old values; updating fields in place would feed an
      // already rotated column 1 into column 2.
      double new00 = mat00, new01 = mat01, new02 = mat02, new10 = mat10, 
      new11 = mat11, new12 = mat12, new20 = mat20, new21 = mat21, new22 = mat22;

      // Example about x from the identity with angle a: mat11 and mat22 become cos a, mat12
      // becomes -sin a and mat21 becomes sin a, so the point (0, 1, 0) maps to y = cos a and z =
      // -sin a.
      if ( axis == 0 ) 
      {
         new01 = mat01 * angleCosine + mat02 * angleSine;
         new11 = mat11 * angleCosine + mat12 * angleSine;
         new21 = mat21 * angleCosine + mat22 * angleSine;
         new02 = mat02 * angleCosine - mat01 * angleSine;
         new12 = mat12 * angleCosine - mat11 * angleSine;
         new22 = mat22 * angleCosine - mat21 * angleSine;
      }
      else if ( axis == 1 ) 
      {
         new00 = mat00 * angleCosine + mat02 * angleSine;
         new10 = mat10 * angleCosine + mat12 * angleSine;
         new20 = mat20 * angleCosine + mat22 * angleSine;
         new02 = mat02 * angleCosine - mat00 * angleSine;
         new12 = mat12 * angleCosine - mat10 * angleSine;
         new22 = mat22 * angleCosine - mat20 * angleSine;
      }
      else 
      {
         // Any axis value other than 0 or 1 turns about z, mixing columns 0 and 1.
         new01 = mat01 * angleCosine + mat00 * angleSine;
         new11 = mat11 * angleCosine + mat10 * angleSine;
         new21 = mat21 * angleCosine + mat20 * angleSine;
         new00 = mat00 * angleCosine - mat01 * angleSine;
         new10 = mat10 * angleCosine - mat11 * angleSine;
         new20 = mat20 * angleCosine - mat21 * angleSine;
      }

      mat00 = new00; mat01 = new01; mat02 = new02;
      mat10 = new10; mat11 = new11; mat12 = new12;
      mat20 = new20; mat21 = new21; mat22 = new22;
   }
   //==========================================================================
   //==========================================================================
   private void transformPoint(double x, double y, double z)
   {
      // rotation
      viewX = x * mat00 + y * mat10 + z * mat20;
      // The point acts as a row vector times the matrix, so each output is its dot product with
      // one matrix column; results go into viewX to viewZ rather than a return value.
      viewY = x * mat01 + y * mat11 + z * mat21;
      viewZ = x * mat02 + y * mat12 + z * mat22;
      // scale
      viewX = viewX * scale;
      viewY = viewY * scale;
      viewZ = viewZ * scale;
   }
   //==========================================================================
   //==========================================================================
   public final Dimension preferredSize() 
   {
      // Reports the raster size to layout managers, so the canvas is laid out at the size its
      // arrays were built for.
      return new Dimension(width, height);
   }
   //==========================================================================
   //==========================================================================
   public final void update(Graphics g)
   {
      // Skips the default clear of the background that update performs, so the double-buffered
      // frame replaces the old one without a blank flash.
      paint(g);
   }
   //==========================================================================
   //==========================================================================
   public final void clearBuffer()
   {
      // Channel values outside 0 to 255 would make the Color constructor throw here.
      int bgColor = new Color(bgRed, bgGreen, bgBlue).getRGB();
      // Mode 2 fills span interiors with this colour, so with the background colour only the light
      // span ends stand out.
      edgeColor = bgColor;

      highlightColor = Color.white.getRGB();

      // Every frame starts from a flat background and empty depth, so plotPixel's first write to
      // each pixel always succeeds.
      for ( int i = 0, j = width * height; i < j; i++ ) 
      {
         pixels[i] = bgColor;
         depthBuffer[i] = -Double.MAX_VALUE;
      }
   }
   //==========================================================================
   //==========================================================================
   public final void fillSpans( int faceIndex, int yLine1, int yLine2, 
                                double xLine1, double xStep1, double xLine2, 
                                double xStep2, double depthLine1, 
                                double depthStepX, double depthStepY )
   {
      // Fills rows yLine1 to yLine2 inclusive between a left edge starting at xLine1 and a right
      // edge at xLine2, each moving by its step per row. Depth starts at depthLine1 on the left
      // edge, then moves by depthStepX per pixel across and by depthStepY per row down. drawFace
      // passes these values for one flat-sided triangle.
      int startVal, endVal;
      double depth; 

      if ( renderMode == 1 ) 
      {
         // Uses the normal left by the isBackFace call just before, so brightness runs from 0 to
         // 255 as faceNormalZ goes from 0 to -1. Example: -0.5 gives (int)(127.5 + 0.5) = 128, and
         // a palette red of 200 becomes 200 * 128 / 255 = 100.
         int rgb = (int)( -255.0f * faceNormalZ + 0.5f );//! +0.5 damit aufgerundet wird
         // Integer division truncates each scaled channel, and the result stays within the palette
         // channel's range.
         rgb = new Color( palette[faceColorIndex[faceIndex]][0] * rgb / 255, 
                          palette[faceColorIndex[faceIndex]][1] * rgb / 255, 
                          palette[faceColorIndex[faceIndex]][2] * rgb / 255 ).getRGB();

         for ( int y = yLine1, x; y <= yLine2; y++ ) 
         {
            // If the left end rounds past the right end, the inner loop does nothing and the row
            // stays empty.
            startVal = (int)(xLine1 + 0.5);//! +0.5 damit aufgerundet wird
            endVal = (int)(xLine2 + 0.5);//! +0.5 damit aufgerundet wird
            depth = depthLine1;
               
            for ( x = startVal; x <= endVal; x++ ) 
            { plotPixel( x, y, depth, rgb ); depth += depthStepX; }

            // Edges and the left-edge depth advance together, so each row begins at the
            // interpolated edge values.
            xLine1 += xStep1;
            xLine2 += xStep2;
            depthLine1 += depthStepY;
         }
      }
      else 
      {
         // Every mode other than 1 reaches this branch; paint only calls it in mode 2.
         for ( int y = yLine1, x; y <= yLine2; y++ ) 
         {
            startVal = (int)(xLine1 + 0.5);//! +0.5 damit aufgerundet wird
            endVal = (int)(xLine2 + 0.5);//! +0.5 damit aufgerundet wird
            depth = depthLine1;

            for ( x = startVal; x <= endVal; x++ ) 
            {
               // The ends of each span take the highlight colour, so triangle borders appear as
               // light lines over an interior in the edge colour.
               if ( x != startVal && x != endVal )
                  plotPixel( x, y, depth, edgeColor );
               else
                  plotPixel( x, y, depth, highlightColor );

               depth += depthStepX;
            }

            xLine1 += xStep1;
            xLine2 += xStep2;
            depthLine1 += depthStepY;
         }
      }
   }
   //==========================================================================
   //==========================================================================
   public final void drawEdge( int edgeIndex ) 
   {
      // Draws one depth-tested line by stepping one pixel at a time along its longer screen axis
      // and interpolating the other coordinate and the depth.
      int swap = 0;
      double swapDepth = 0.0;
      // The palette channels must lie in 0 to 255, or the Color constructor throws.
      int rgb = new Color(palette[edgeColorIndex[edgeIndex]][0], 
                          palette[edgeColorIndex[edgeIndex]][1], 
                          palette[edgeColorIndex[edgeIndex]][2]).getRGB();

      for ( int i = 0; i < 2; i++ ) 
      {
         // Screen positions are truncated here, while fillSpans rounds, so edges and face borders
         // can differ by one pixel.
         screenX[i] = (int)(projectedPoints[edgeIndices[edgeIndex][i]][0] 
         + offsetX);

         screenY[i] = (int)(projectedPoints[edgeIndices[edgeIndex][i]][1] 
         + offsetY);

         vertexDepth[i] = projectedPoints[edgeIndices[edgeIndex][i]][2];
      }

      int dx = screenX[1] > screenX[0] ? screenX[1] - screenX[0] 
      : screenX[0] - screenX[1];

      int dy = screenY[1] > screenY[0] ? screenY[1] - screenY[0] 
      : screenY[0] - screenY[1];

      // Stepping along the longer axis moves the other coordinate by at most one pixel per step,
      // so the line has no gaps.
      if ( dy > dx ) 
      {
         // The endpoints are swapped so the loop runs with increasing y, carrying x and depth with
         // y.
         if ( screenY[1] < screenY[0] ) 
         {
            swap = screenY[1]; screenY[1] = screenY[0]; screenY[0] = swap;

            swap = screenX[1]; screenX[1] = screenX[0]; screenX[0] = swap;

            swapDepth = vertexDepth[1]; 
            vertexDepth[1] = vertexDepth[0]; vertexDepth[0] = swapDepth;
         }

         // In this branch dy > dx, so the two y values always differ and the guard never applies.
         double t1 = screenY[1] == screenY[0] ? 1 
         : 1.0 / ( screenY[1] - screenY[0] );
         double t2 = ( screenX[1] - screenX[0] ) * t1;
         double t3 = ( vertexDepth[1] - vertexDepth[0] ) * t1;

         double x1 = screenX[0];
         double depth = vertexDepth[0];

         for ( int l = screenY[0]; l <= screenY[1]; l++ ) 
         {
            plotPixel((int)x1, l, depth, rgb);

            x1 += t2;
            depth += t3;
         }
      }
      else 
      {
         if ( screenX[1] < screenX[0] ) 
         {
            swap = screenY[1]; screenY[1] = screenY[0]; screenY[0] = swap;

            swap = screenX[1]; screenX[1] = screenX[0]; screenX[0] = swap;

            swapDepth = vertexDepth[1]; 
            vertexDepth[1] = vertexDepth[0]; vertexDepth[0] = swapDepth;
         }

         // When both endpoints fall on the same pixel, the guard sets t1 to 1 and the loop below
         // plots that single pixel.
         double t1 = screenX[1] == screenX[0] ? 1 
         : 1.0 / ( screenX[1] - screenX[0] );
         double t2 = ( screenY[1] - screenY[0] ) * t1;
         double t3 = ( vertexDepth[1] - vertexDepth[0] ) * t1;

         double y = screenY[0];
         double depth = vertexDepth[0];

         // Example from (0, 0) to (4, 2): t2 is 0.5, y runs 0, 0.5, 1, 1.5, 2, and the plotted
         // rows are 0, 0, 1, 1, 2.
         for ( int l = screenX[0]; l <= screenX[1]; l++ ) 
         {
            plotPixel(l, (int)y, depth, rgb);
            y += t2;
            depth += t3;
         }
      }
   }
   //==========================================================================
   //==========================================================================
   public final void drawFace( int faceIndex ) 
   {
      // Fills one triangle by sorting its corners by y and then passing one or two flat-sided
      // parts to fillSpans. Screen positions are truncated like those in drawEdge.
      for ( int i = 0; i < 3; i++ ) 
      {
         screenX[i] = (int)(projectedPoints[faceIndices[faceIndex][i]][0] + 
                      offsetX);
         screenY[i] = (int)(projectedPoints[faceIndices[faceIndex][i]][1] + 
                      offsetY);
         vertexDepth[i] = projectedPoints[faceIndices[faceIndex][i]][2]; 
      }

      int swap = 0;
      double swapDepth = 0.0;

      // sort vertices according to y order
      if ( screenY[1] < screenY[0] ) 
      { 
         swap = screenY[1]; screenY[1] = screenY[0]; screenY[0] = swap;
         swap = screenX[1]; screenX[1] = screenX[0]; screenX[0] = swap;
         swapDepth = vertexDepth[1]; 
         vertexDepth[1] = vertexDepth[0]; vertexDepth[0] = swapDepth; 
      }
      // Three compare-and-swap steps leave screenY[0] <= screenY[1] <= screenY[2], and x and depth
      // move with each y.
      if ( screenY[2] < screenY[0] ) 
      {
         swap = screenY[2]; screenY[2] = screenY[0]; screenY[0] = swap;
         swap = screenX[2]; screenX[2] = screenX[0]; screenX[0] = swap;
         swapDepth = vertexDepth[2];
         vertexDepth[2] = vertexDepth[0]; vertexDepth[0] = swapDepth;
      }
      if ( screenY[2] < screenY[1] ) 
      {
         swap = screenY[2]; screenY[2] = screenY[1]; screenY[1] = swap;
         swap = screenX[2]; screenX[2] = screenX[1]; screenX[1] = swap;
         swapDepth = vertexDepth[2];
         vertexDepth[2] = vertexDepth[1]; vertexDepth[1] = swapDepth;
      }

      // Flat top: both upper corners share a row, so one fill runs down to the bottom corner.
      if ( screenY[0] == screenY[1] ) 
      {
         // Puts the left corner first, so edge 0 to 2 is the left side and edge 1 to 2 is the
         // right.
         if ( screenX[1] < screenX[0] ) 
         {
            swap = screenY[1]; screenY[1] = screenY[0]; screenY[0] = swap;
            swap = screenX[1]; screenX[1] = screenX[0]; screenX[0] = swap;
            swapDepth = vertexDepth[1]; 
            vertexDepth[1] = vertexDepth[0]; vertexDepth[0] = swapDepth;
         }

         // t1 spreads the depth change across the top row; t2 is the per-row step down. If all
         // three corners share a row, the guard gives 1 and the single row is filled once.
         double t1 = screenX[1] == screenX[0] ? 1.0 
         : 1.0 / ( screenX[1] - screenX[0] );
         double t2 = screenY[2] == screenY[0] ? 1.0 
         : 1.0 / ( screenY[2] - screenY[0] );

         fillSpans( faceIndex, screenY[0], screenY[2], screenX[0], 
                    ( screenX[2] - screenX[0] ) * t2, screenX[1],
                    ( screenX[2] - screenX[1] ) * t2, vertexDepth[0], 
                    ( vertexDepth[1] - vertexDepth[0] ) * t1,
                    ( vertexDepth[2] - vertexDepth[0] ) * t2 );

         return;
      }

      // Flat bottom: the two lower corners share a row, and the fill runs from the top corner down
      // to it.
      if ( screenY[1] == screenY[2] ) 
      {
         if ( screenX[2] < screenX[1] ) 
         {
            swap = screenY[2]; screenY[2] = screenY[1]; screenY[1] = swap;
            swap = screenX[2]; screenX[2] = screenX[1]; screenX[1] = swap;
            swapDepth = vertexDepth[2]; 
            vertexDepth[2] = vertexDepth[1]; vertexDepth[1] = swapDepth;
         }

         // t1 spreads depth across the bottom row; t2 steps per row from the top corner to the
         // bottom row.
         double t1 = screenX[2] == screenX[1] ? 1.0 
         : 1.0 / ( screenX[2] - screenX[1] );
         double t2 = screenY[1] == screenY[0] ? 1.0 
         : 1.0 / ( screenY[1] - screenY[0] ); 
         
         fillSpans( faceIndex, screenY[0], screenY[1], screenX[0], 
                    ( screenX[1] - screenX[0] ) * t2, screenX[0],
                    ( screenX[2] - screenX[0] ) * t2, vertexDepth[0], 
                    ( vertexDepth[2] - vertexDepth[1] ) * t1,
                    ( vertexDepth[1] - vertexDepth[0] ) * t2 );

         return;
      }

      // General case: the triangle splits at row screenY[1]. fx and fz are the x and depth of the
      // long edge 0 to 2 on that row. Example: y of 0, 10, 20 with x0 = 0 and x2 = 20 gives d1 =
      // 0.5 and fx = 10.
      double d1 = (double)( screenY[1] - screenY[0] ) / 
                  ( screenY[2] - screenY[0] );
      double fx = screenX[0] + d1 * ( screenX[2] - screenX[0] );
      double fz = vertexDepth[0] + d1 * ( vertexDepth[2] - vertexDepth[0] );

      // The middle corner lies left of the long edge, so it bounds the left side of both halves.
      if ( screenX[1] < fx ) 
      {
         double t1 = fx == screenX[1] ? 1.0 : 1.0 / ( fx - screenX[1] );
         // No guard is needed here, since neither flat case applied and so screenY[1] >
         // screenY[0]; the same holds for screenY[2] > screenY[1] below.
         double t2 = 1.0 / ( screenY[1] - screenY[0] );

         fillSpans( faceIndex, screenY[0], screenY[1], screenX[0], 
                    ( screenX[1] - screenX[0] ) * t2, screenX[0],
                    ( fx - screenX[0] ) * t2, vertexDepth[0], 
                    ( fz - vertexDepth[1] ) * t1,
                    ( vertexDepth[1] - vertexDepth[0] ) * t2 );

         t2 = 1.0 / ( screenY[2] - screenY[1] );

         fillSpans( faceIndex, screenY[1], screenY[2], screenX[1], 
                    ( screenX[2] - screenX[1] ) * t2, fx,
                    ( screenX[2] - fx ) * t2, vertexDepth[1], 
                    ( fz - vertexDepth[1] ) * t1,
                    ( vertexDepth[2] - vertexDepth[1] ) * t2 ); 

         return;
      }

      // The middle corner lies on the right, or level with fx, so the long edge bounds the left
      // side of both halves.
      double t1 = screenX[1] == fx ? 1.0 : 1.0 / ( screenX[1] - fx );
      double t2 = 1.0 / ( screenY[1] - screenY[0] );

      fillSpans( faceIndex, screenY[0], screenY[1], screenX[0], 
                 ( fx - screenX[0] ) * t2, screenX[0],
                 ( screenX[1] - screenX[0] ) * t2, vertexDepth[0], 
                 ( vertexDepth[1] - fz ) * t1,
                 ( fz - vertexDepth[0] ) * t2 );

      t2 = 1.0 / ( screenY[2] - screenY[1] );

      // The lower half starts at the split row, with the long edge at fx and depth fz on the left.
      fillSpans( faceIndex, screenY[1], screenY[2], fx, 
                 ( screenX[2] - fx ) * t2, screenX[1],
                 ( screenX[2] - screenX[1] ) * t2, fz, 
                 ( vertexDepth[1] - fz ) * t1,
                 ( vertexDepth[2] - fz ) * t2 );
   }
   //==========================================================================
   //==========================================================================
   public final void paint(Graphics g) 
   {
      // The back buffer is created on the first paint and reused by every later frame.
      if ( bufferGraphics == null ) 
      { 
         buffer = createImage(width, height); 
         bufferGraphics = buffer.getGraphics(); 
      }
      // Every frame clears, optionally advances the rotation, then projects each vertex again from
      // its model coordinates.
      clearBuffer();
      if ( animating ) applyRotation();
      for ( int i = 0; i < vertexCount; i++ ) 
      { 
         transformPoint( sourcePoints[i][0] - centerX, 
                         sourcePoints[i][1] - centerY, 
                         sourcePoints[i][2] - centerZ );
         projectedPoints[i][0] = viewX; 
         projectedPoints[i][1] = viewY; 
         projectedPoints[i][2] = viewZ;
      }
      // Both modes raster through plotPixel, then send the pixels into the back buffer.
      if ( renderMode == 1 || renderMode == 2 ) 
      {
         // Edges go first and faces after, but the depth test decides which surface each pixel
         // keeps.
         for ( int i = 0; i < edgeCount; i++ ) 
         {
            drawEdge(i);
         }
         for ( int i = 0; i < faceCount; i++ ) 
         {
            // Only triangles for which isBackFace returns true are filled. That call also sets
            // faceNormalZ for the fillSpans shading, so it must stay right before drawFace.
            if ( isBackFace( projectedPoints[faceIndices[i][0]][0], 
                              projectedPoints[faceIndices[i][0]][1],
                              projectedPoints[faceIndices[i][0]][2],
                              projectedPoints[faceIndices[i][1]][0], 
                              projectedPoints[faceIndices[i][1]][1],
                              projectedPoints[faceIndices[i][1]][2], 
                              projectedPoints[faceIndices[i][2]][0], 
                              projectedPoints[faceIndices[i][2]][1],
                              projectedPoints[faceIndices[i][2]][2] ) ) 
            drawFace(i);
         }
         // flush drops the image's old data, so drawing it fetches the current pixels through
         // startProduction.
         if ( offscreenImage != null ) 
         {
            offscreenImage.flush();
            bufferGraphics.drawImage(offscreenImage, 0, 0, width, height, null);
         }
      }
      else 
      {
         // The cleared background is copied first, then AWT lines are drawn over it without any
         // depth test.
         if ( offscreenImage != null ) 
         {
            offscreenImage.flush();
            bufferGraphics.drawImage(offscreenImage, 0, 0, width, height, null);
         }
         for ( int i = 0; i < edgeCount; i++ ) 
         {
            bufferGraphics.setColor( new Color(palette[edgeColorIndex[i]][0], 
                                               palette[edgeColorIndex[i]][1], 
                                               palette[edgeColorIndex[i]][2]) );
            bufferGraphics.drawLine( (int)( projectedPoints[edgeIndices[i][0]][0] + 
                                     offsetX ), 
                                     (int)( projectedPoints[edgeIndices[i][0]][1] + 
                                     offsetY ),
                                     (int)( projectedPoints[edgeIndices[i][1]][0] + 
                                     offsetX ), 
                                     (int)( projectedPoints[edgeIndices[i][1]][1] + 
                                     offsetY ) );
         }
         for ( int i = 0; i < faceCount; i++ ) 
         {
            // The first corner is also stored in slot 3, which closes the outline of the triangle.
            quadX[0] = quadX[3] = (int)( projectedPoints[faceIndices[i][0]][0] + 
                     offsetX );
            quadY[0] = quadY[3] = (int)( projectedPoints[faceIndices[i][0]][1] + 
                     offsetY );
            quadX[1] = (int)( projectedPoints[faceIndices[i][1]][0] + 
                     offsetX );
            quadY[1] = (int)( projectedPoints[faceIndices[i][1]][1] + 
                     offsetY );
            quadX[2] = (int)( projectedPoints[faceIndices[i][2]][0] + 
                     offsetX );
            quadY[2] = (int)( projectedPoints[faceIndices[i][2]][1] + 
                     offsetY );

            bufferGraphics.setColor( new Color(palette[faceColorIndex[i]][0], 
                     palette[faceColorIndex[i]][1], palette[faceColorIndex[i]][2]) );
            bufferGraphics.drawPolygon(quadX, quadY, 4);
         }
      }
      
      // Each label sits at the vertex's truncated screen position; paint sets the colour again for
      // every label.
      if ( showVertexLabels ) 
      {
         for ( int i = 0; i < vertexCount; i++ ) 
         {
            bufferGraphics.setColor(Color.white);
            bufferGraphics.drawString( (new StringBuffer())
                                       .append("(")
                                       .append(i)
                                       .append(")")
                                       .append((int)projectedPoints[i][2] )
                                       .toString() , 
                                       (int)( projectedPoints[i][0] + offsetX ),
                                       (int)( projectedPoints[i][1] + offsetY ));
         }
      }
      // A caption is drawn only while the pointer is over the canvas, unless watermarkDisabled is
      // set.
      if ( ! watermarkDisabled && hovering ) 
      {
         bufferGraphics.setFont( new Font("Helvetica", Font.BOLD, 11) );
         String s = "ThreeDimView (C) vendor.example 2006";
         // Right-aligned, with 3 pixels of margin from the right and bottom edges of the canvas.
         int x = width - bufferGraphics.getFontMetrics().stringWidth(s) - 3;
         int y = height - 3;
         // Four copies in blue, each one pixel off in a different direction, with cyan drawn on
         // top, give the text a blue outline.
         bufferGraphics.setColor(Color.blue);
         bufferGraphics.drawString(s, x, y - 1);
         bufferGraphics.drawString(s, x, y + 1);
         bufferGraphics.drawString(s, x - 1, y);
         bufferGraphics.drawString(s, x + 1, y);
         bufferGraphics.setColor(Color.cyan);
         bufferGraphics.drawString(s, x, y);
      }
      // The finished frame reaches the screen in a single draw.
      g.drawImage(buffer, 0, 0, this);
   }
   //==========================================================================
   //==========================================================================
   public final boolean mouseMove(Event event, int x, int y) 
   {
      // Returning true marks the event as handled in the AWT 1.0 event model.
      hovering = true;
      return true;
   }
   //==========================================================================
   //==========================================================================
   public final boolean mouseDown(Event event, int x, int y) 
   {
      // Records the start of a drag, so the first mouseDrag measures from this point.
      hovering = true;
      lastMouseX = x;
      lastMouseY = y; 
      return true;
   }
   //==========================================================================
   //==========================================================================
   public final boolean mouseExit(Event event, int x, int y) 
   {
      // Hides the caption on the next paint.
      hovering = false; 
      return true;
   }
   //==========================================================================
   //==========================================================================
   public final boolean mouseDrag(Event event, int x, int y) 
   {
      hovering = true;
      // rotation angles from the drag distance
      double dy = ( y - lastMouseY ) * 90.0 * 3.14159 / ( height * 900.0 );
      double dx = ( x - lastMouseX ) * 90.0 * 3.14159 / ( width * 900.0 );
      lastMouseX = x;
      lastMouseY = y;
      // applyRotation reads axis, angle and rotationSign, so they are saved here and restored
      // below to keep the animation step the same.
      int oldAxis = axis;
      int oldRotationSign = rotationSign;
      double oldAngle = angle;

      // rotate about the x axis by the vertical drag
      axis = 0;  
      // A negative delta becomes a positive angle with sign -1, which reverses the turn.
      if ( dy >= 0 ) 
      { angle = dy; rotationSign = 1; }
      else 
      { angle = -dy; rotationSign = -1; }
      applyRotation(); 
      // rotate about the y axis by the horizontal drag
      axis = 1;  
      if ( dx >= 0 ) 
      { angle = dx; rotationSign = 1; }
      else 
      { angle = -dx; rotationSign = -1; }
      applyRotation();
      // repaint only schedules a paint; the matrix already holds the drag rotation.
      repaint();
      // restore axis, angle and sign
      axis = oldAxis;
      angle = oldAngle;
      rotationSign = oldRotationSign;
      return true;
   }
   //==========================================================================
   //==========================================================================
   public final boolean isBackFace( double x1, double y1, double z1, 
                                    double x2, double y2, double z2, 
                                    double x3, double y3, double z3)
   {
      // Cross product of (p3 - p1) and (p2 - p1). Example: p1 at the origin, p2 = (1, 0, 0) and p3
      // = (0, 1, 0) give crossZ = -1, so faceNormalZ is -1 and the method returns true.
      crossX = (y3 - y1) * (z2 - z1) - (z3 - z1) * (y2 - y1);
      crossY = (z3 - z1) * (x2 - x1) - (x3 - x1) * (z2 - z1);
      crossZ = (x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1);
      // The float cast rounds the length to single precision before the division.
      crossLength = (float)Math.sqrt( crossX * crossX + 
                                      crossY * crossY + 
                                      crossZ * crossZ );
      // A degenerate triangle has zero length and gets 0, so the method returns true and the face
      // is filled, with brightness 0 in mode 1.
      if ( crossLength > 0.0 ) 
         faceNormalZ = crossZ / crossLength;
      else faceNormalZ = 0.0; 
      
      // True for a unit normal z of 0 or less; paint fills only the faces for which this returns
      // true.
      if ( faceNormalZ <= 0 ) return true;

      return false;
   }
}
