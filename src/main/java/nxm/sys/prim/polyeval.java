package nxm.sys.prim;

import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 * Writes one buffer of polynomial values, then stops.
 */
public class polyeval extends Primitive
{
  DataFile outFile;
  Data coefs;
  Data outData;
  double[] coefficients;
  double[] outArray;
  int ndata;


  /** Read the coefficients and open the output file. */
  public @Override int open() {
    String format = MA.getS ("FORMAT", "SD");
    double start = MA.getD ("START", 0.);
    double delta = MA.getD ("DELTA", 1.);
    int units = MA.getL ("UNITS", 0);
    ndata = MA.getL ("NDATA", 1024);	// how many points are produced from looping
    coefs = MA.getData ("COEF");
    Args.testFormat (coefs.getFormat(), "S#");
    outFile = MA.getDataFile ("OUT", "1000", format, 2);
    outFile.setStart(start);
    outFile.setDelta(delta);
    outFile.setUnits(units);
    outFile.open();
    outData = outFile.getDataBuffer(ndata);
    return 0; 
  }

  /**
   * Fill the output buffer.
   * <p> The user supplies function coefficients.
   */
  public @Override int process() {
    coefficients = coefs.castD(true);
    outArray = outData.castD(false);
    evaluate(coefficients, outArray, 0, ndata);
    coefs.uncast(coefficients, false);
    outData.uncast(outArray, true);
    outFile.write(outData);
    // Returning 9 ends the primitive after the single write.
    return 9;  // stop the program after one calculation
  }
  
  /**
   * x is the sample index i, not start+i*delta. Coefficients run from lowest order up. For
   * example, 1,2,3 at i=2 give 1+4+12=17.
   */
  protected void evaluate(double coefficients[], double outArray[], int start, int end) {
    int order = coefficients.length - 1;
    for (int i=start; i<end; i++) {
      double sum = 0;
      double xpow = 1;  // i^0
      for (int j=0; j<=order; j++) {
        sum += coefficients[j] * xpow;
        xpow *= i;
      }
      outArray[i] = sum;
    }
  }
  
  /** Close files.*/  
  public @Override int close() {
    outFile.close();
    return 0; 
  } 

}
