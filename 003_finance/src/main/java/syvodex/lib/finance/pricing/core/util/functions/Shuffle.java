/*
 * Represents a fixed monomial that picks out a single variable: its coefficient is 1, and its
 * exponent is 1 on variable shuffle[component] and 0 on all others. The coefficient and exponents
 * can't be changed, since both setters throw.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

class Shuffle extends MonImpl{
	int[] shuffle;
	int component;

	public Shuffle(int[] shuffle,int component) throws BondsException{

		super(shuffle.length);

		this.shuffle=shuffle;

		// component must be below shuffle.length, the variable count. With shuffle {2,0,1} and
		// component 0, getSignature(2) is 1 and every other index gives 0.
		if(component<getNVariables())
			this.component=component;
		else
			throw new BondsException("Shuffle.Shuffle(): component is greater than the number of variables (or equal); component = "+component+"; getNVariables() = "+getNVariables());
	}
	
	public Exponent getSignature(int n){
		if(n==shuffle[component])
			return new IntegerRingElement(1);
		else return new IntegerRingElement(0);
	}
	
	public FieldElement getCoef(){
		return new IntegerRingElement(1);
	}
	
	public void setSignature(int n,Exponent e) throws BondsException{
		throw new BondsException("Shuffle.setSignature(): cannot modify the signature for a shuffle function");
	}
	
	public void setCoef(FieldElement e) throws BondsException{
		throw new BondsException("Shuffle.setSignature(): cannot modify the coef for a shuffle function");
	}

	public boolean equalCoef(Mon m){
		return (m.getCoef()).equals(new IntegerRingElement(1));
	}

	public boolean equalSignature(Mon m){
		if(getNVariables() != m.getNVariables())
			return false;

		for(int i=0;i<=getNVariables()-1;i++)
			if(!(m.getSignature(i)).equals(getSignature(i)) )
				return false;

		return true;
	}
}
