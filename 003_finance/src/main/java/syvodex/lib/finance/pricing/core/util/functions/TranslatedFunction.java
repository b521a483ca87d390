/*
 * Shifts a function along its argument: the value and the k-th derivatives at arg are read from
 * the wrapped object at arg + delta. For example, delta 0.5 turns getValueAt(1) into
 * original.getValueAt(1.5).
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.core.NotDefinedException;
import syvodex.lib.finance.pricing.util.functions.Function;
import syvodex.lib.finance.pricing.util.functions.KOrderDiff;

class TranslatedFunction extends KOrderDiffImpl{
	private Object original;
	private double delta;

	public TranslatedFunction(Function f, double d){
		original = f;
		delta = d;
	}

	public double getValueAt(double arg) throws NotDefinedException{
		return getKOrderDerivative(0, arg);
	}
	
	public double getKOrderDerivative (int k, double arg) throws NotDefinedException{
		if (k==0)
		{
		   // The wrapped object is held as Object, so its type is checked on each call: order 0
		   // needs a Function and other orders a KOrderDiff, otherwise NotDefinedException is
		   // thrown.
		   if (original instanceof Function)	
		      return ((Function) original).getValueAt(arg+delta);
		   else
			  throw new NotDefinedException("TranslatedFunction: The object is not a function");	
		}	   
		else
		{
		   if (original instanceof KOrderDiff)	
			   return ((KOrderDiff)original).getKOrderDerivative(k,arg+delta);  
		   else
		      throw new NotDefinedException("TranslatedFunction: The object has no "+k+" order derivative");		   
		}	      
	}
	
}
