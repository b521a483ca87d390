/*
 * Declares one accessor that returns a geometric average and may fail with BondsException.
 */
package syvodex.lib.finance.pricing.contexts;

import syvodex.lib.finance.pricing.BondsException;

/**
 * Interface for double type contexts whose value is the geometric average of some process.
 */

public interface GeometricAverageContext{

	public double getGeometricAverage() throws BondsException;
}
