/*
 * Stores a street as a polyline of numPoints points and turns it into drawing data:
 * calcStreetCoords computes each section's pixel length and a four-corner polygon around it, and
 * calcVehicleCoords maps a fraction of the total length to a pixel position beside the street. All
 * points must be set with setPoint before calcStreetCoords, and calcStreetCoords must run before
 * lengths or polygons are read.
 */
import java.awt.Point;

public class Street {
  private String sName;
  private int iLength;
  private double dTotalPixLen;
  private double dSectionPixLen [];
  private int x[], y[];
  private int xPoly[], yPoly[];
  private int numPolyPoints;  
  private int numPoints;

  public Street (String sName, int iLength, int numPoints) {
    this.sName = sName;
    this.iLength = iLength;

    this.dTotalPixLen = 0;
    // A street of n points has n-1 sections.
    dSectionPixLen = new double[numPoints-1];

    x = new int[numPoints]; 
    y = new int[numPoints]; 
    this.numPoints = numPoints;
  }

  public void calcStreetCoords (int width) {
    double sinVal, cosVal;
    int offsetX, offsetY;
    int _4i;

    // Four corners per section, so 3 points give 2 sections and 8 polygon points.
    numPolyPoints = (numPoints-1) << 2;
    xPoly = new int[numPolyPoints];
    yPoly = new int[numPolyPoints];

    for (int i=0; i<(numPoints-1); i++) {
      int diffX = (x[i+1] - x[i]);
      int diffY = (y[i+1] - y[i]);
      
      double streetLen = Math.sqrt (diffX*diffX + diffY*diffY);
      dTotalPixLen += streetLen;
      dSectionPixLen[i] = streetLen;

      // Two equal consecutive points give 0/0, NaN, and the int casts then yield offsets of 0.
      sinVal = (diffY / streetLen);
      cosVal = (diffX / streetLen);
        
      // offset perpendicular to the section, giving a four-point polygon per section
      offsetX = (int) (width * sinVal);
      // For a horizontal section with diffX 10, diffY 0 and width 5, offsetX is 0 and offsetY 5,
      // so the corners sit 5 pixels above and below.
      offsetY = (int) (width * cosVal);

      _4i = i<<2;      
      // Corners run start+, start-, end-, end+ so the four points trace the outline without
      // crossing.
      xPoly[_4i]   = x[i] + offsetX; yPoly[_4i]   = y[i] - offsetY;
      xPoly[_4i+1] = x[i] - offsetX; yPoly[_4i+1] = y[i] + offsetY;

      xPoly[_4i+2] = x[i+1] - offsetX; yPoly[_4i+2] = y[i+1] + offsetY;
      xPoly[_4i+3] = x[i+1] + offsetX; yPoly[_4i+3] = y[i+1] - offsetY;
    }

  }

  public void setPoint (int xValue, int yValue, int index) {
    x[index] = xValue; y[index] = yValue;
  }

  public Point calcVehicleCoords (double relPosition, int vehicleSize) {

    // A relPosition of 0 is the first point and 1 the last.
    double pixLenToGo = (dTotalPixLen * relPosition);
    double actPixLen, subSectionPos;
    double len;
    double dx, dy, px, py;
    double sectionDiffX, sectionDiffY;

    for (int i=0; i<numPoints-1; i++) {
      actPixLen = dSectionPixLen[i];
      // Multiplying a section difference by len scales it to 7 pixels.
      len = 7.0 / actPixLen;

      if (pixLenToGo <= actPixLen) {
        subSectionPos = pixLenToGo / actPixLen;
        sectionDiffX = x[i+1] - x[i];
        sectionDiffY = y[i+1] - y[i];
        
        dx = x[i] + (sectionDiffX * subSectionPos);
        dy = y[i] + (sectionDiffY * subSectionPos);

        if (sectionDiffX == 0.0) {
          sectionDiffX = 7.0;
        } else if (sectionDiffY == 0.0) {
          sectionDiffY = 7.0;
        }
        // Steps 7 pixels sideways from the street, then subtracts half the vehicle size to get its
        // top-left corner.
        px = (dx - len * sectionDiffY - vehicleSize/2);
        py = (dy + len * sectionDiffX - vehicleSize/2);

        return new Point ((int) px, (int) py);
      } else {
        pixLenToGo -= actPixLen;
      }
    }
    // Reached when the target lies past the last section, as for relPosition above 1.
    return null;
  }

  public void fill (Street street) {
    street.dTotalPixLen = dTotalPixLen;

    for (int i=0; i<numPoints-1; i++) {
      // Lengths go in reverse order, so the target street must have at least as many sections.
      street.dSectionPixLen[numPoints-2-i] = dSectionPixLen[i];
    }
  }

  public int[] getX () {return x;}
  public int[] getY () {return y;}
  public int getX (int i) {return x[i];}
  public int getY (int i) {return y[i];}
  public String getName () {return sName;}
  public Point getPoint (int i) {return new Point (x[i], y[i]);}
  public int getNumPoints () {return numPoints;}

  public int getNumPolyPoints () {return numPolyPoints;}
  /**
   * i indexes the polygon arrays directly, so section k starts at 4k.
   */
  public int[] getXPoly (int i) {
    int nXPoly[] = new int [4], ii = 0;

    for (int j= i; j<i+4; j++) {nXPoly[ii] = xPoly[j]; ii++;}

    return nXPoly;
  }
  public int[] getYPoly (int i) {
    int nYPoly[] = new int [4], ii = 0;

    for (int j= i; j<i+4; j++) {nYPoly[ii] = yPoly[j]; ii++;}

    return nYPoly;
  }
}
