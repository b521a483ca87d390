package syvodex.lib.finance.pricing.core.contexts;


/**
 * Writable scalar holding a numeraire at index 0, type 10.
 */
public class GenericNumeraireContext extends GenericScalarContext implements NumeraireContextRW {

	public GenericNumeraireContext(String name, double numeraire) {
		super(name, numeraire, new double[] {});
	}

	public GenericNumeraireContext(GenericNumeraireContext context) {
		super(context);
	}

	public int getNumeraireIndex() {
		return getValueIndex();
	}

	public double getNumeraire() {
		return getValue();
	}

	public void setNumeraire(double numeraire) {
		setValue(numeraire);
	}

	/**
	 * Ignores its arguments and returns the numeraire the context currently holds.
	 */
	public double interpolate(double t, double tStart, double dt) {
		return getNumeraire();
	}

	public Object clone() {
		return new GenericNumeraireContext(this);
	}

	public int[] getTypes() {
		return new int[] {VOID, SCALAR, NUMERAIRE};
	}
}
