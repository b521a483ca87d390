package syvodex.lib.finance.futures;

/**
 * Front for hedge-size formulas. Each public method spends one credit from a static pool of 200.
 */
public class FuturesHedging implements java.io.Serializable
{
	//Indique la referencia a la implementacion real
	private FuturesHedgingImplementation reference = null;
	
	//Este es el constructor por omision. Instancia el objeto 'reference', el
	//cual contiene la implementacion real
	public FuturesHedging()
	{
		// The implementation is stateless, so one instance per wrapper is enough.
		reference = new FuturesHedgingImplementation();
	}
	
	/**
	*Cantidad de futuros para balancear el riesgo marginal de el stock
	*o activo subyacente.
	*@param p posicion de activos subyacentes.
	*@param sp precio del activo subyacente.
	*@param fp precio en mercados de futuros.
	*@return numero de contratos de futuros requeridos para poder cubrir p.
	*@exception FuturesHedgingDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double hedgeRatio(double p, double sp, double fp) throws FuturesHedgingDemoException
	{
		//Usa sus creditos
		payUp();
		//Llama a la implementacion real
		return reference.hedgeRatio(p, sp, fp);
	}
	
	/**
	*La cantidad de contratos enteros de futuros mas cercanos al ratio
	*optimo de futuros para TOTALHEDGE.
	*@param p posicion de activos subyacentes.
	*@param sp precio del activo subyacente.
	*@param fp precio en mercados de futuros.
	*@return numero de contratos de futuros requeridos para poder cubrir p.
	*@exception FuturesHedgingDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double closestHedge(double p, double sp, double fp) throws FuturesHedgingDemoException
	{
		// Spends a credit, then returns the magnitude worked out by the implementation. The sign
		// of p is dropped there.
		payUp();
		return reference.closestHedge(p, sp, fp);
	}
	
	/**
	*Numero optimo de futuros a vender para tener una cobertura con el
	*stock o activo subyacente si se tiene un beta nulo.
	*@param v valor de la posicion.
	*@param multiplier medida del tamano del contrato.
	*@param beta grado de exposicion del precio del subyacente a cambios en el
	*indice del precio del stock.
	*@return numero de futuros requeridos para la cobertura.
	*@exception FuturesHedgingDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double betaHedge(double v, double multiplier, double beta) throws FuturesHedgingDemoException
	{
		// Spends a credit. A negative result for a positive beta means selling contracts.
		payUp();
		return reference.betaHedge(v, multiplier, beta);
	}
	
	/**
	*Numero optimo de futuros o contratos de forwards que se requieren
	*para modificar el beta de su portafolio
	*@param v valor de la posicion.
	*@param multiplier medida del tamano del contrato.
	*@param beta grado de exposicion del precio del subyacente a cambios en el
	*indice del precio del stock.
	*@param desiredBeta beta deseado.
	*@return numero de futuros requeridos para la cobertura.
	*@exception FuturesHedgingDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double betaModify(double v, double multiplier, double beta, double desiredBeta) throws FuturesHedgingDemoException
	{
		// Spends a credit. The result is zero when desiredBeta equals beta.
		payUp();
		return reference.betaModify(v, multiplier, beta, desiredBeta);
	}
	
	//Esta es una clase anidada que provee la implementacion real de esta clase
	private static class FuturesHedgingImplementation implements java.io.Serializable
	{
		/**
		 * Computes p * sp / fp. For example, 1000 * 50 / 200 = 250. An fp of zero gives Infinity
		 * or NaN.
		 */
		public double hedgeRatio(double p, double sp, double fp)
		{
			return p * (sp / fp);
		}
		
		/**
		 * Every branch returns a non-negative value, built from Math.abs of the ratio.
		 */
		public double closestHedge(double p, double sp, double fp)
		{
			if ( Math.abs(p * (sp/fp))-Math.floor(Math.abs(p * (sp/fp)))  <= 0.5 )
				{
					return Math.floor(Math.abs(p * (sp/fp)));
				}
			return Math.floor(Math.abs(p * (sp/fp)))+1;
		}
		
		public double betaHedge(double v, double multiplier, double beta)
		{
			// Computes -beta * v / multiplier. For example, beta = 1.2, v = 1e6, multiplier = 250
			// gives -4800.
			return -beta *(v / multiplier);
		}
		
		/**
		 * For example, (0.5 - 1.2) * 1e6 / 250 = -2800.
		 */
		public double betaModify(double v, double multiplier, double beta, double desiredBeta)
		{
			return (desiredBeta - beta)*( v / multiplier);
		}
	}
	
	//------------------------------------------------------------------------------------
	// Licensing and so on
	//------------------------------------------------------------------------------------

	private static int creditsLeft = 200;

	/**
	 * The check comes before the decrement, so 200 calls succeed per JVM in total.
	 */
	private void payUp() throws FuturesHedgingDemoException
	{
		// The static counter is shared by all instances and is unsynchronized.
		if( creditsLeft == 0 )
		{
			throw new FuturesHedgingDemoException("The demo version of the `FuturesHedging' class became unavailable after 200 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
		}

		creditsLeft--;
	}

}
