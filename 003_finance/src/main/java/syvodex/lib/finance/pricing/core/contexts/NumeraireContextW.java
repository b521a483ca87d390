package syvodex.lib.finance.pricing.core.contexts;

/**
 * Write side of a numeraire context; the index getter locates the value within the
 * context's variables.
 */
public interface NumeraireContextW extends ScalarContextW {
	public void setNumeraire(double numeraire);

	public int getNumeraireIndex();
}
