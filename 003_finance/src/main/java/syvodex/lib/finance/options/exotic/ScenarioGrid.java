/*
 * Evaluates a multivariable function over a rectangular grid, moving two chosen variables away
 * from base values in percentage steps. The public class spends one credit per call from a static
 * counter of 100 shared by all instances.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public class ScenarioGrid implements Serializable
 {
   private ScenarioGridImplementation reference=null;
   public ScenarioGrid()
    {
     reference=new ScenarioGridImplementation();
    }
   public double [][] evaluateGrid(Function function,int noOfRows,int noOfColumns,int rowMidPoint,int columnMidPoint,int xVar,int yVar,double xScalingFactor,double yScalingFactor,double [] baseValues) throws ScenarioGridDemoException
    {
     payUp();
     return reference.evaluateGrid(function,noOfRows,noOfColumns,rowMidPoint,columnMidPoint,xVar,yVar,xScalingFactor,yScalingFactor,baseValues);
    }

   private static class ScenarioGridImplementation implements Serializable
    {
     public ScenarioGridImplementation()
      {}
     public double [][] evaluateGrid(Object function,int noOfRows,int noOfColumns,int rowMidPoint,int columnMidPoint,int xVar,int yVar,double xScalingFactor,double yScalingFactor,double [] baseValues)
      {
       Function f=retrieveDeliveryAsFunction(function);
       double [][] gridMatrix=new double [noOfRows][noOfColumns];
       // Variables that are not moved keep their base values.
       double [] x=java.util.Arrays.copyOf(baseValues,f.getNVariables());
       // The step per row is xScalingFactor percent of |base|: base 100 and factor 5 give a step
       // of 5, so with rowMidPoint 2 row 0 uses 90 and row 2 uses 100. A zero base value gives a
       // zero step, so every row uses the same value.
       double xScaling=xScalingFactor*Math.abs(baseValues[xVar])/100;
       double yScaling=yScalingFactor*Math.abs(baseValues[yVar])/100;
       for (int i=0;i<=noOfRows-1;i++)
        {
          x[xVar]=baseValues[xVar]+(i-rowMidPoint)*xScaling;
          for (int j=0;j<=noOfColumns-1;j++)
           {
             x[yVar]=baseValues[yVar]+(j-columnMidPoint)*yScaling;
             // The same x array is passed for every cell and refilled in place between calls.
             gridMatrix[i][j]=f.getValueAt(x);
           }
       }
       return gridMatrix;
      }
     private Function retrieveDeliveryAsFunction(Object delivery)
      {
       return (Function)delivery;
      }
    }
     private static int creditsLeft=100;
     private void payUp() throws ScenarioGridDemoException
      {
        if(creditsLeft==0){
          throw new ScenarioGridDemoException("The demo version of the `ScenarioGrid' class became unavailable after 100 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        }
        else creditsLeft--;
      }
  }
