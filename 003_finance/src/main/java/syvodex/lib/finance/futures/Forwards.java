package syvodex.lib.finance.futures;

import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 * Front for the forward-contract formulas. Every public method spends one credit from a static
 * pool of 300, then delegates.
 */
public class Forwards implements java.io.Serializable
{
	//Indique la referencia a la implementacion real
	private ForwardsImplementation reference = null;
	
	//Este es el constructor por omision. Instancia el objeto 'reference', el
	//cual contiene la implementacion real
	public Forwards()
	{
		// The implementation is stateless, so any instance gives the same results.
		reference = new ForwardsImplementation();
	}
	


	
	/**
	*Devuelve el numero total de posiciones del IMM amarradas a partir de la
	*inversion inicial (openInterest) y el saldo remanente al final del dia
	*(endOfDayBalance).
	*@param openInterest contratos abiertos al comenzar el dia.
	*@param endOfDayBalance contratos abiertos al comenzar el siguiente dia.
	*@return numero de futuros que se tienen en mano durante el dia en cuestion.
	*@exception ForwardsDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public int aggregatePosition(int openInterest, int endOfDayBalance) throws ForwardsDemoException
	{
		//Usa sus creditos
		payUp();
		//Llama a la implementacion real
		return reference.aggregatePosition(openInterest, endOfDayBalance);
	}
	
	/**
	*El saldo de los contratos forwards largos al dia del vencimiento (si se
	*conoce el precio por delivery satisfecho, de otro modo la formula asume uno).
	*@param pd precio por delivery satisfecho.
	*@param d precio de ejercicio.
	*@param q cantidad cubierta.
	*@param cs conversion del tamano del contrato indicado en el anuncio.
	*@return balance de un contrato forward largo.
	*/
	public double forwardLongPayOff(double pd, double d, double q , double cs)throws ForwardsDemoException
	{
		// Spends a credit, then computes (d - pd) * q * cs.
		payUp();
		// For example, d = 105, pd = 100, q = 10, cs = 50 gives 5 * 10 * 50 = 2500.
		return reference.forwardLongPayOff(pd, d, q, cs);

	}
	
	/**
	*El saldo de los contratos forwards cortos al dia del vencimiento (si se
	*conoce el precio por delivery satisfecho, de otro modo la formula asume uno).
	*@param pd precio por delivery satisfecho.
	*@param d precio de ejercicio.
	*@param q cantidad cubierta.
	*@param cs conversion del tamano del contrato indicado en el anuncio.
	*@return balance de un contrato forward corto.
	*/
	public double forwardShortPayOff(double pd, double d, double q , double cs)throws ForwardsDemoException
	{
		// Returns the exact negation of forwardLongPayOff for the same arguments.
		payUp();
		return reference.forwardShortPayOff(pd, d, q, cs);

	}
	/**
	*Valor del contrato forward largo basado en su tasa a futuro.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param valueOfI valor presente de los repartos en efectivo esperados durante la vida del contrato.
	*@param r tasa de interes libre de riesgo.
	*@param forwardExpiration vencimiento del contrato a futuro por medio del tiempo
	*@param valueDate fecha de valuacion del contrato forward.
	*@param valueCalendar calendario de negocios. Un objeto de tipo BusinessCalendar.
	*@return valor de un contrato forward largo.
	*/
	public double longForward(double s, double valueOfI, double r, double q,Date valueDate,Date forwardExpiration, BusinessCalendar valueCalendar)throws ForwardsDemoException
	{
		// Converts the two dates into a year fraction with the given business calendar, then uses
		// the same formula as the double overload.
		payUp();
		// The year fraction comes from BusinessCalendarTimeConversions, so the result depends on
		// the calendar that is passed in.
		return reference.longForward(s,valueOfI,r,q,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,forwardExpiration,valueCalendar));

	}
	
	/**
	*Valor del contrato forward largo,via metodo clasico,o sea por tiempo 
	*en rangos de [0,1]
	*@param s precio indicado al mercado por el activo subyacente.
	*@param valueOfI valor presente de los repartos en efectivo esperados durante la vida del contrato.
	*@param r tasa de interes libre de riesgo.
	*@param forwardExpiration vencimiento del contrato a futuro por medio del tiempo
	*@return valor de un contrato forward largo.
	*/
	public double longForward(double s, double valueOfI, double r, double q,double forwardExpiration)throws ForwardsDemoException
	{
		// Here the time to expiry is given directly in years.
		payUp();
		return reference.longForward(s,valueOfI,r,q,forwardExpiration);

	}

	/**
	*Valor de un contrato forward corto basado en su tasa a futuro.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param valueOfI valor presente de los repartos en efectivo esperados durante la vida del contrato.
	*@param r tasa de interes libre de riesgo.
	*@param forwardExpiration vencimiento del contrato a futuro por medio del tiempo
	*@param valueDate fecha de valuacion del contrato forward.
	*@param valueCalendar calendario de negocios. Un objeto de tipo BusinessCalendar.
	*@return valor de un contrato forward corto.
	*/
	public double shortForward(double s, double valueOfI, double r, double q,Date valueDate,Date forwardExpiration, BusinessCalendar valueCalendar)throws ForwardsDemoException
	{
		// Date-based overload. It turns the dates into years, then delegates to shortForward.
		payUp();
		return reference.shortForward(s,valueOfI,r,q,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,forwardExpiration,valueCalendar));

	}
	
	/**
	*Valor del contrato forward corto,via metodo clasico,o sea por tiempo 
	*en rangos de [0,1]
	*@param s precio indicado al mercado por el activo subyacente.
	*@param valueOfI valor presente de los repartos en efectivo esperados durante la vida del contrato.
	*@param r tasa de interes libre de riesgo.
	*@param forwardExpiration vencimiento del contrato a futuro por medio del tiempo
	*@return valor de un contrato forward corto.
	*/
	public double shortForward(double s, double valueOfI, double r, double q,double forwardExpiration)throws ForwardsDemoException
	{
		// Time-based overload. The time is used as given.
		payUp();
		return reference.shortForward(s,valueOfI,r,q,forwardExpiration);

	}

	
	/**
	*Valor heredado de un contrato de forwards sobre monedas basado en su tasa a futuro (una Europea)
	*@param s precio indicado al mercado por el activo subyacente.
	*@param valueOfI valor presente de los repartos en efectivo esperados durante la vida del contrato.
	*@param r tasa de interes libre de riesgo.
	*@param forwardExpiration vencimiento del contrato a futuro por medio del tiempo
	*
	*@return valor de un contrato forward sobre monedas europeas.
	*/
	
	public double forwardOnCurrencies(double s, double valueOfI, double r, double q,Date valueDate,Date forwardExpiration, BusinessCalendar valueCalendar)throws ForwardsDemoException
	{
		// Date-based overload. It converts the dates to years before delegating.
		payUp();
		return reference.forwardOnCurrencies(s,valueOfI,r,q,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,forwardExpiration,valueCalendar));

	}
	/**
	*Valor heredado de un contrato de forwards sobre monedas basado en su 
	*tasa a futuro (una Europea), por tiempo en rangos de [0,1]
	*@param s precio indicado al mercado por el activo subyacente.
	*@param valueOfI valor presente de los repartos en efectivo esperados durante la vida del contrato.
	*@param r tasa de interes libre de riesgo.
	*@param forwardExpiration vencimiento del contrato a futuro por medio del tiempo
	*
	*@return valor de un contrato forward sobre monedas europeas.
	*/
	public double forwardOnCurrencies(double s, double valueOfI, double r, double q,double forwardExpiration)throws ForwardsDemoException
	{
		// Uses the same expression as longForward for the same inputs.
		payUp();
		return reference.forwardOnCurrencies(s,valueOfI,r,q,forwardExpiration);

	}
	
	//------------------------------------------------------------------------------------
	// IMPLEMENTACION, REAL. 
	//------------------------------------------------------------------------------------
	
	
	//Esta es una clase anidada que provee la implementacion real de esta clase
	private static class ForwardsImplementation implements java.io.Serializable
	{
		/**
		 * Same difference as in DailyReporting, endOfDayBalance - openInterest.
		 */
		public int aggregatePosition(int openInterest, int endOfDayBalance)
		{
			return endOfDayBalance - openInterest;
		}
		
		public double forwardLongPayOff(double pd, double d, double q , double cs)
		{
			return (d - pd) * q * cs;
		}
		
		public double forwardShortPayOff(double pd, double d, double q , double cs)
		{
			return -(d - pd) * q * cs;
		}
		/**
		 * Computes S*e^(-r*t) - I*e^(-q*t). For example, S = 100, I = 0, r = 0.05, t = 1 gives
		 * about 95.12.
		 */
		public double longForward(double S, double I, double r, double q, double tminust )
		{
			return S*java.lang.Math.exp(-r*tminust)-I*java.lang.Math.exp(-q*tminust);
		}
		public double shortForward(double S, double I, double r, double q, double tminust )
		{
			return -(S*java.lang.Math.exp(-r*tminust)-I*java.lang.Math.exp(-q*tminust));
		}
		/**
		 * Same formula as longForward. With t = 0 it reduces to S - I.
		 */
		public double forwardOnCurrencies(double S, double I, double r, double q, double tminust )
		{
			return S*java.lang.Math.exp(-r*tminust)-I*java.lang.Math.exp(-q*tminust);
		}
		
		
	}
	
	//------------------------------------------------------------------------------------
	// Licensing and so on
	//------------------------------------------------------------------------------------

	private static int creditsLeft = 300;

	/**
	 * The check comes before the decrement, so exactly 300 calls succeed per JVM across all
	 * instances.
	 */
	private void payUp() throws ForwardsDemoException
	{
		// The counter is static and unsynchronized, and nothing in this class resets it.
		if( creditsLeft == 0 )
		{
			throw new ForwardsDemoException("The demo version of the `Forwards' class became unavailable after 300 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
		}

		creditsLeft--;
	}

}
