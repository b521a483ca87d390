package syvodex.lib.finance.futures;

import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 * Front for futures pricing. Each public method spends one credit from a static pool of 350, then
 * delegates.
 */
public class FuturesEvaluation implements java.io.Serializable
{
	//Indique la referencia a la implementacion real
	private FuturesEvaluationImplementation reference = null;
	
	//Este es el constructor por omision. Instancia el objeto 'reference', el
	//cual contiene la implementacion real
	public FuturesEvaluation()
	{
		// The implementation is stateless, so one instance per wrapper is enough.
		reference = new FuturesEvaluationImplementation();
	}
	
	/**
	*Devuelve el numero total de posiciones del IMM amarradas a partir de la inversion
	*inicial (openInterest) y el saldo remanente al final del dia (endOfDayBalance).
	*@param openInterest contratos abiertos al comenzar el dia.
	*@param endOfDayBalance contratos abiertos al comenzar el siguiente dia.
	*@return numero de futuros que se tienen en mano durante el dia en cuestion.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public int aggregatePosition(int openInterest, int endOfDayBalance) throws FuturesEvaluationDemoException
	{
		//Usa sus creditos
		payUp();
		//Llama a la implementacion real
		return reference.aggregatePosition(openInterest, endOfDayBalance);
	}
	
	/**
	*Valora las posiciones donde el activo subyacente no genera
	*ningun tipo de ingresos.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceNoIncome(double s, double r, Date valueDate,Date maturity, BusinessCalendar calendar) throws FuturesEvaluationDemoException
	{
		// Date overload. Time is the year fraction between valueDate and maturity under the given
		// calendar.
		payUp();
		// The date conversion runs after the credit is spent, so a failing conversion still costs
		// a credit.
		return reference.futuresPriceNoIncome(s, r,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));

	}
	
	/**
	*Valora las posiciones donde el activo subyacente no genera
	*ningun tipo de ingresos durante el tiempo.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceNoIncome(double s, double r , double maturity)throws FuturesEvaluationDemoException
	{
		// maturity is in years. Zero returns s unchanged.
		payUp();
		return reference.futuresPriceNoIncome(s, r, maturity);

	}
	
	/**
	*Valoracion de las posiciones donde se conocen
	*los valores de los ingresos.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param I valor presente del ingreso generado por el activo subyacente
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceWithIncome(double s, double I, double r , Date valueDate,Date maturity, BusinessCalendar calendar)throws FuturesEvaluationDemoException
	{
		// Date overload of the income case. It converts the dates to years first.
		payUp();
		return reference.futuresPriceWithIncome(s,I,r,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));

	}
	
	/**
	*Valoracion de las posiciones donde se conocen
	*los valores de los ingresos durante el tiempo.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param I valor presente del ingreso generado por el activo subyacente
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceWithIncome(double s, double I , double r, double maturity)throws FuturesEvaluationDemoException
	{
		payUp();
		return reference.futuresPriceWithIncome(s, I ,r, maturity);

	}
	
	/**
	*Posicion de futuros sobre acciones donde el ingreso del activo
	*subyacente se conoce en terminos de un yield.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param q tasa dividend yield de la cuenta.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceWithDividend(double s, double q, double r , Date valueDate,Date maturity, BusinessCalendar calendar )throws FuturesEvaluationDemoException
	{
		// Date overload of the dividend case.
		payUp();
		return reference.futuresPriceWithDividend(s,q,r,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));

	}
	
	/**
	*Posicion de futuros sobre acciones donde el ingreso del activo
	*subyacente se conoce en terminos de un yield, pero estudiando el
	*caso durante un periodo de tiempo.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param q tasa dividend yield de la cuenta.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceWithDividend(double s, double q, double r , double maturity)throws FuturesEvaluationDemoException
	{
		// Passes q and r in that order; the implementation uses them in the exponent.
		payUp();
		return reference.futuresPriceWithDividend(s, q, r, maturity);

	}
	
	/**
	*Posicion de futuros sobre indices bursatiles donde el ingreso
	*del activo subyacente se conoce en terminos de un yield.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param q tasa yield del subyacente.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceOnIndex(double s, double q, double r , Date valueDate,Date maturity, BusinessCalendar calendar)throws FuturesEvaluationDemoException
	{
		// Date overload of the index case.
		payUp();
		return reference.futuresPriceOnIndex(s,q,r,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));

	}
	
	/**
	*Posicion de futuros sobre indices bursatiles donde el ingreso
	*del activo subyacente se conoce en terminos de un yield, pero
	*estudiando el caso en un periodo de tiempo.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param q tasa yield del subyacente.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceOnIndex(double s, double q, double r , double maturity)throws FuturesEvaluationDemoException
	{
		// Spends a credit, then computes s*e^((r-q)*T).
		payUp();
		return reference.futuresPriceOnIndex(s, q, r, maturity);

	}
	
	/**
	*Posicion de futuros sobre una moneda especifica.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param rf tasa de interes libre de riesgo de la moneda extranjera.
	*@param r tasa de interes libre de riesgo domestica.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceOnCurrencies(double s, double rf, double r , Date valueDate,Date maturity, BusinessCalendar calendar )throws FuturesEvaluationDemoException
	{
		// Date overload of the currency case. rf plays the role of the index yield.
		payUp();
		return reference.futuresPriceOnCurrencies(s,rf,r,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));

	}
	
	/**
	*Posicion de futuros sobre una moneda especifica, pero estudiando el caso
	*en el transcurso del tiempo.
	*@param s precio indicado al mercado por el activo subyacente.
	*@param rf tasa de interes libre de riesgo de la moneda extranjera.
	*@param r tasa de interes libre de riesgo domestica.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double futuresPriceOnCurrencies(double s, double rf, double r , double maturity)throws FuturesEvaluationDemoException
	{
		// Spends a credit, then computes s*e^((r-rf)*T).
		payUp();
		return reference.futuresPriceOnCurrencies(s, rf, r, maturity);

	}
	
	/**
	*La relación entre el posible rango de precio del stock y el rango
	*esperado de precios del futuro es conocida como gearing (apalancamiento?)
	*@param beta sensibilidad del precio del stock a un cambio positivo en el
	*valor del stock.
	*@return apalancamiento de futuros.
	*@exception FuturesEvaluationDemoException Se dispara la excepcion cuando se agotan las invocaciones a
	*metodos en esta demo.
	*/
	public double gearing(double beta) throws FuturesEvaluationDemoException
	{
		// Spends a credit. The result is 100 / beta.
		payUp();
		return reference.gearing(beta);

	}

	//Esta es una clase anidada que provee la implementacion real de esta clase
	private static class FuturesEvaluationImplementation implements java.io.Serializable
	{
		/**
		 * Same as the other classes, endOfDayBalance - openInterest.
		 */
		public int aggregatePosition(int openInterest, int endOfDayBalance)
		{
			return endOfDayBalance - openInterest;
		}
		/**
		 * Computes s*e^(r*T). For example, 100*e^(0.05*1) is about 105.13.
		 */
		public double futuresPriceNoIncome(double s, double r , double maturity)
		{
			return s* java.lang.Math.exp(r*maturity);
		}
		/**
		 * Subtracts the income before growing. For example, (100 - 5)*e^(0.05) is about 99.87.
		 */
		public double futuresPriceWithIncome(double s, double I, double r, double maturity)
		{
			return (s - I)* java.lang.Math.exp(r*maturity);
		}
		public double futuresPriceWithDividend(double s, double q, double r, double maturity)
		{
			return s* java.lang.Math.exp((r-q)*maturity);
		}
		/**
		 * Computes s*e^((r-q)*T). For example, r = 0.05, q = 0.02, T = 1 gives about 103.05 for s
		 * = 100.
		 */
		public double futuresPriceOnIndex(double s, double q, double r, double maturity)
		{
			return s* java.lang.Math.exp((r-q)*maturity);
		}
		/**
		 * Same form as futuresPriceOnIndex, with rf in place of q.
		 */
		public double futuresPriceOnCurrencies(double s, double rf, double r, double maturity)
		{
			return s* java.lang.Math.exp((r-rf)*maturity);
		}
		/**
		 * Division by zero gives Infinity or NaN, because double division does not throw.
		 */
		public double gearing(double beta)
		{
			return 100.0 / beta;
		}
		
		
	}
	
	//------------------------------------------------------------------------------------
	// Licensing and so on
	//------------------------------------------------------------------------------------

	private static int creditsLeft = 350;

	/**
	 * The check comes before the decrement, so 350 calls succeed per JVM, shared by all instances.
	 */
	private void payUp() throws FuturesEvaluationDemoException
	{
		// The static counter is unsynchronized and is never reset inside this class.
		if( creditsLeft == 0 )
		{
			throw new FuturesEvaluationDemoException("The demo version of the `FuturesEvaluation' class became unavailable after 350 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
		}

		creditsLeft--;
	}

}
