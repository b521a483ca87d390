/*
 * Declares whether a trigger fired, plus two double accessors for additional and packed values.
 */
package syvodex.lib.finance.pricing.contexts;

/**
 * Interface for context nodes which might activate or deactivate
 * a trigger.
 */

public interface TriggerContext{

	public double getAdditionalInfo();

	public boolean isTriggered();

	public double getPackedValue();
}
