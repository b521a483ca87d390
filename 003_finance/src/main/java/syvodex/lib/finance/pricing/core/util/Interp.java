/*
 * Cubic spline interpolation. spline solves once for the second derivatives at the knots, and
 * splint reuses them to evaluate the curve at any point.
 */
package syvodex.lib.finance.pricing.core.util;

import syvodex.lib.finance.pricing.BondsException;

public class Interp {
   
    /**
     * Computes the second derivatives of the interpolating cubic spline. yp1 and ypn are the first
     * derivatives at the first and last point; values above 9.9E29 select a natural spline boundary.
     */
    public static double[] spline(double x[], double y[], int n, double yp1, double ypn) throws BondsException {
        double[] u = new double[n];
        double[] y2 = new double[n];
    
        double p,qn,sig,un;
        int i,k;
    
        try {
            // Sets the first row of the tridiagonal system. The loop below does the forward sweep,
            // and the last loop back-substitutes.
            if (yp1 > 0.99e30) {
	      y2[0]=u[0]=0.0;
            } else {
	      y2[0] = -0.5;
	      u[0]=(3.0/(x[1]-x[0]))*((y[1]-y[0])/(x[1]-x[0])-yp1);
            }
            for (i=1;i<=n-2; i++) {
	      sig=(x[i]-x[i-1])/(x[i+1]-x[i-1]);
	      p=sig*y2[i-1]+2.0;
	      y2[i]=(sig-1.0)/p;
	      u[i]=(y[i+1]-y[i])/(x[i+1]-x[i])-(y[i]-y[i-1])/(x[i]-x[i-1]);
	      u[i]=(6.0*u[i]/(x[i+1]-x[i-1])-sig*u[i-1])/p;
            }
            if (ypn > 0.99e30) {
	      qn=0.0;
	      un=0.0;
            } else {
	      qn=0.5;
	      un=(3.0/(x[n-1]-x[n-2]))*(ypn-(y[n-1]-y[n-2])/(x[n-1]-x[n-2]));
            }
            y2[n-1]=(un-qn*u[n-2])/(qn*y2[n-2]+1.0);
            for (k=n-2;k>=0;k--) {
	      y2[k]=y2[k]*y2[k+1]+u[k];
            }
           } catch (Exception e) {
           // Any runtime failure, such as n below 2 or arrays shorter than n, is rethrown as a
           // BondsException.
           e.printStackTrace();
           throw new BondsException("Internal error: invalid input data for the interpolation algorithm. Stack dumped on server");
        }
        return y2;
    }
   
   /**
    * Evaluates the spline at x. xa must be ascending with n knots, and y2a must come from spline
    * on the same data. An x outside the range uses the nearest end interval.
    */
   static double splint(double xa[], double ya[], double y2a[], int n, double x) throws BondsException {
        double y;
        int klo,khi,k;
        double h,b,a;

        y = 0;
        try {
            klo = 0;
            khi = n-1;

            // Bisection narrows [klo,khi] to adjacent knots bracketing x. With n=4 and x between
            // xa[1] and xa[2], it stops at klo=1, khi=2.
            while (khi-klo > 1) {
                k=(khi+klo) >> 1;
                if (xa[k] > x) {
                    khi=k;
                } else {
                    klo=k;
                }
            }

            h = xa[khi]-xa[klo];
            // This BondsException is caught by the handler below and replaced by its generic
            // message.
            if (h == 0) throw new BondsException("Internal error: Bad xa input to routine splint. The xa's must be distinct");
            a = (xa[khi]-x)/h;
            b = (x-xa[klo])/h;
            y = a*ya[klo]+b*ya[khi]+((a*a*a-a)*y2a[klo]+(b*b*b-b)*y2a[khi])*(h*h)/6.0;
        } catch (Exception e) {
            e.printStackTrace();
            throw new BondsException("Internal error: splint() - Bad input data. Stack dumped on server.");
        }
       return y;
   }
}
