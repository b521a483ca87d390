package syvodex.lib.finance.futures;

/**
 * Thin public front for the daily-reporting formulas. Every public method spends one demo credit
 * before it delegates to the nested implementation.
 */
public class DailyReporting implements java.io.Serializable
{
	//Indique la referencia a la implementacion real
	private DailyReportingImplementation reference = null;
	
	//Este es el constructor por omision. Instancia el objeto 'reference', el
	//cual contiene la implementacion real
	public DailyReporting()
	{
		// The implementation holds no state, so one instance per wrapper is enough.
		reference = new DailyReportingImplementation();
	}
	
	/**
	*Devuelve el numero total de posiciones del IMM amarradas a partir de la
	*inversion inicial (openInterest) y el saldo remanente al final del dia
	*(endOfDayBalance).
	*@param openInterest contratos abiertos al comenzar el dia.
	*@param endOfDayBalance contratos abiertos al comenzar el siguiente dia.
	*@return numero de futuros que se tienen en mano durante el dia en cuestion.
	*@exception DailyReportingDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public int aggregatePosition(int openInterest, int endOfDayBalance) throws DailyReportingDemoException
	{
		//Usa sus creditos
		payUp();
		//Llama a la implementacion real
		return reference.aggregatePosition(openInterest, endOfDayBalance);
	}
	
	/**
	*Saldo del initial margin requerido para el manejo de posiciones en el IMM
	*amarradas a partir de su precio diario de compensacion.
	*@param quote precio diario de compensacion negociado en el dia.
	*@param margin margen inicial indicado en el anuncio del contrato.
	*@param position numero de contratos.
	*@param contractSize conversion de tamano colocada en el anuncio del contrato.
	*@return inversion inicial para abrir tu posicion.
	*/
	public double margin(double quote, double margin, double position, double contractSize)throws DailyReportingDemoException
	{
		// The credit is spent before delegating, so it is used up even if the caller discards the
		// result.
		payUp();
		// Plain product quote * margin * contractSize * position. For example, 100 * 0.05 * 1000 *
		// 2 = 10000.
		return reference.margin(quote, margin, position, contractSize);
	}
	
	/**
	*Sin importar cual es el saldo diario de las posiciones en el IMM amarradas
	*a partir de su precio de compensacion, sobre las posiciones largas se
	*acreditan ganancias y sobre las cortas se acreditan perdidas.
	*@param snapQuote precio diario de compensacion del dia anterior.
	*@param quote precio diario de compensacion de hoy.
	*@param position numero de contratos.
	*@param contractSize conversion del tamano del contrato colocado en el anuncio.
	*@return impacto en el saldo de un futuro.
	*/
	public double markToMarket(double snapQuote, double quote, double position, double contractSize)throws DailyReportingDemoException
	{
		// Every public method checks credits first. Once they run out, no formula runs.
		payUp();
		// Sign follows both the price move and the position. For example, (102 - 100) * 1000 * 3 =
		// 6000, and a position of -3 gives -6000.
		return reference.markToMarket(snapQuote, quote, position, contractSize);

	}
	
	/**
	*Monto por encima del initial margin requerido para el manejo de las
	*posiciones en el IMM.
	*@param endOfDayBalance saldo diario de las posiciones abiertas.
	*@param initialMargin inversion inicial para abrir tu posicion.
	*@return porcion de margen que estas ganando o perdiendo.
	*/
	public double excessMargin(double endOfDayBalance, double initialMargin)throws DailyReportingDemoException
	{
		// Spends a credit, then returns the difference worked out by the implementation.
		payUp();
		return reference.excessMargin(endOfDayBalance, initialMargin);

	}
	
	/**
	*Convierte el riesgo de cruce de un contrato de futuros apalancado.
	*@param endOfDayBalance saldo diario de las posiciones abiertas.
	*@param rate tasa de cruce.
	*@return equivalente en USD del excess margin.
	*/
	public double exchange(double endOfDayBalance, double rate)throws DailyReportingDemoException
	{
		// Spends a credit, then scales the balance by the rate.
		payUp();
		// For example, a balance of 5000 at rate 1.2 gives 6000.
		return reference.exchange(endOfDayBalance, rate);

	}
	
	/**
	*Impacto del saldo diario de futuros en el comerciante, dada la frecuencia
	*de ajustes. Basandose en los cambios diarios del dia de compensacion.
	*@param bal balance de ajuste diario.
	*@param freq frequencia del ajuste diario expresada en porcentaje.
	*@return ajuste al precio de liquidacion.
	*/
	public double priceAdjustment(double bal, double freq)throws DailyReportingDemoException
	{
		// Spends a credit like every other public method.
		payUp();
		return reference.priceAdjustment(bal, freq);

	}
	
	//Esta es una clase anidada que provee la implementacion real de esta clase
	private static class DailyReportingImplementation implements java.io.Serializable
	{
		/**
		 * Result is endOfDayBalance - openInterest as an int. For example, 120 - 100 = 20. A
		 * negative result means fewer contracts at the end of the day.
		 */
		public int aggregatePosition(int openInterest, int endOfDayBalance)
		{
			// int subtraction wraps around silently on overflow.
			return endOfDayBalance - openInterest;
		}
		
		/**
		 * NaN or infinite inputs pass straight through, because none of these formulas validate
		 * their arguments.
		 */
		public double margin(double quote, double margin , double position, double contractSize)
		{
			return quote * margin * contractSize * position;
		}

		/**
		 * The difference is taken as today minus yesterday, so a rising quote gives a positive
		 * result for a positive position.
		 */
		public double markToMarket(double snapQuote, double quote, double position, double contractSize)
		{
			return (quote - snapQuote) * contractSize * position;
		}
		
		public double excessMargin(double endOfDayBalance, double initialMargin)
		{
			return endOfDayBalance - initialMargin;
		}
		
		public double exchange(double endOfDayBalance, double rate)
		{
		    return endOfDayBalance * rate;
		}
		
		public double priceAdjustment(double bal, double freq)
		{
		    return bal * freq / 100;
		}
	}
	//------------------------------------------------------------------------------------
	// Licensing and so on
	//------------------------------------------------------------------------------------

	private static int creditsLeft = 300;

	/**
	 * Shared by every public method. The check comes before the decrement, so the counter never
	 * goes below zero and exactly 300 calls succeed.
	 */
	private void payUp() throws DailyReportingDemoException
	{
		// creditsLeft is static, so all instances in this JVM draw from one pool of credits. Only
		// a JVM restart refills it.
		if( creditsLeft == 0 )
		{
			throw new DailyReportingDemoException("The demo version of the `DailyReporting' class became unavailable after 300 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
		}

		// The check and the decrement are not synchronized, so concurrent callers may see an
		// inexact count.
		creditsLeft--;
	}

}
