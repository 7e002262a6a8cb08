/*
 * Holds a vehicle's name, speed, home street, relative position along that street and drawing
 * point.
 */
import java.awt.Point;

public class Vehicle {
  public String sName;
  public Street stHomeStreet = null;
  public double dRelPosition, dSpeed;
  public boolean isActive, isCar;
  protected Point pXY = new Point(0, 0);
  public double dTankInhalt = -1; // Fuer Fahrzeuge, die tanken koennen

  public Vehicle (String sName, double dSpeed) {
    this.sName = sName;
    dRelPosition = -1;
    this.dSpeed = dSpeed;
  }
}
