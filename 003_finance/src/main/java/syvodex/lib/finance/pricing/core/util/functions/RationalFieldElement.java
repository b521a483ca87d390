/*
 * Wraps a Rational so it can act as a field element. Arithmetic between two RationalFieldElement
 * operands stays exact and returns a new RationalFieldElement, while any other operand is handed
 * to the DoubleFieldElement superclass. Exponentiation and getValue leave exact arithmetic by
 * converting to double.
 */
package syvodex.lib.finance.pricing.core.util.functions;

import syvodex.lib.finance.pricing.BondsException;

class RationalFieldElement extends DoubleFieldElement {
	private Rational value;

	protected RationalFieldElement(){
	}

	public RationalFieldElement(int i,int j) throws BondsException{
		value = new Rational(i,j);
	}

	public RationalFieldElement(Rational i){
		value = new Rational(i);
	}

	public Rational getRationalValue(){
		return value;
	}

	@Override
	public String toString(){
		return getRationalValue().toString()+"";
	}

	@Override
	public boolean equals(Object r){
		// Two rational elements are equal when their Rational values are equal; any other argument
		// is compared by the superclass rules.
		if (r instanceof RationalFieldElement){
			RationalFieldElement re =(RationalFieldElement)r;
			if (getRationalValue().equals(re.getRationalValue())) return true;
			else return false;
		}
		else return super.equals(r);
	}

	public RingElement add(RingElement r) throws BondsException{
		if (r instanceof RationalFieldElement)
			  return new RationalFieldElement(getRationalValue().add(((RationalFieldElement)r).getRationalValue()));
		else return super.add(r);
	}

	public RingElement add_inv() throws BondsException{
		return new RationalFieldElement((getRationalValue().add_inv()));
	}

	public RingElement sub(RingElement r) throws BondsException{
		if (r instanceof RationalFieldElement)
			return new RationalFieldElement(getRationalValue().sub(((RationalFieldElement)r).getRationalValue()));
		else return super.sub(r);
	}

	public RingElement zero(){
		return new RationalFieldElement(new Rational());
	}

	public RingElement mul(RingElement r) throws BondsException{
		if (r instanceof RationalFieldElement)
			 return new RationalFieldElement(getRationalValue().mul(((RationalFieldElement)r).getRationalValue()));
		else return super.mul(r);
	}

	/**
	 * If building Rational(1) throws, the stack trace is printed and null is returned instead of
	 * an exception, so callers receive null.
	 */
	public RingElement one(){
		try{
			return new RationalFieldElement(new Rational(1));
		}
		catch(BondsException e){
			System.out.println("Warning: error creating a Rational object in RationalFieldElement.one(); exception stack is:");
			e.printStackTrace();
			return null;
		}
	}

	public FieldElement mul_inv() throws BondsException{
		return new RationalFieldElement(getRationalValue().mul_inv());
	}

	public FieldElement div(FieldElement r) throws BondsException{
		if (r instanceof RationalFieldElement)
			 return new RationalFieldElement(getRationalValue().div(((RationalFieldElement)r).getRationalValue()));
		else return super.div(r);
	}

	public boolean isSubfield(){
		return true;
	}

	// r is the base, this element is the exponent
	public RingElement raise(RingElement r) throws BondsException{
		// This check must come before the DoubleFieldElement one, since a RationalFieldElement is
		// also a DoubleFieldElement. Both values are turned into doubles, so the result is a
		// DoubleFieldElement: base 8/1 and exponent 1/3 give Math.pow(8.0, 0.333...), about 2.0,
		// not an exact rational.
		if(r instanceof RationalFieldElement){
			return new DoubleFieldElement(Math.pow(((RationalFieldElement)r).getValue(),this.getValue() ));
		}
		else
			if (r instanceof DoubleFieldElement){
				return super.raise(r);
			}
			else
				throw new BondsException("RationalRingElement.raise(): base is of unknown type and canot be raised to a non-integer power");
	}
	public double getValue(){
		 return this.value.toDouble();
	}
}
