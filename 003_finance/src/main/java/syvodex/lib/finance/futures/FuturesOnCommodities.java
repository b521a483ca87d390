package syvodex.lib.finance.futures;

import java.util.Date;

import syvodex.lib.calendar.BusinessCalendar;
import syvodex.lib.calendar.cities.BusinessCalendarTimeConversions;

/**
 * Front for commodity futures formulas. Each public method spends one credit from a static pool of
 * 550, then delegates. Each formula has a Date overload and a year-fraction overload.
 */
public class FuturesOnCommodities implements java.io.Serializable
{
	//Indique la referencia a la implementacion real
	private FuturesOnCommoditiesImplementation reference = null;
	
	//Este es el constructor por omision. Instancia el objeto 'reference',
	//el cual contiene la implementacion real
	public FuturesOnCommodities()
	{
		// The implementation is stateless, so one instance per wrapper is enough.
		reference = new FuturesOnCommoditiesImplementation();
	}
	
	/**
	*Valora las posiciones sobre commodities sujetas a un costo de
	*almacenamiento sobre las posiciones de inversion.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param sc costos de almacenamiento asociados al commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones a metodos en esta demo.
	*/
	public double investmentCommodity(double s, double sc, double r, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		//Usa sus creditos
		payUp();
		//Llama a la implementacion real
		return reference.investmentCommodity(s, sc, r, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	*Valora las posiciones sobre commodities sujetas a un costo de
	*almacenamiento sobre las posiciones de inversion,estudiado en el
	*tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param sc costos de almacenamiento asociados al commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double investmentCommodity(double s, double sc, double r , double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit. sc is added to s before growth, so it is an absolute cost in price
		// units.
		payUp();
		return reference.investmentCommodity(s, sc, r, maturity);
	}
	
	/**
	*Valoracion de futuros donde el costo de almacenamiento se conoce
	*en terminos proporcionales al precio del commodity subyacente.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param u costo sujecto de mantenimiento del commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double investmentCommodityWithProportionateCosts(double s, double u, double r, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. u is a rate added to r in the exponent.
		payUp();
		return reference.investmentCommodityWithProportionateCosts(s, u, r,BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	*Valoracion de futuros donde el costo de almacenamiento se conoce
	*en terminos proporcionales al precio del commodity subyacente,
	*estudiada durante el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param u costo sujecto de mantenimiento del commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double investmentCommodityWithProportionateCosts(double s, double u, double r,  double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit, then computes s*e^((r+u)*T).
		payUp();
		return reference.investmentCommodityWithProportionateCosts(s, u, r, maturity);
	}
	
	/**
	*Valoracion de futuros donde el commodity subyacente es poseido sobre
	*propositos de consumo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param sc costos de almacenamiento asociados al commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double consumptionCommodity(double s, double sc, double r, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. It uses the same expression as investmentCommodity.
		payUp();
		return reference.consumptionCommodity(s, sc, r, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	*Valoracion de futuros donde el commodity subyacente es poseido sobre
	*propositos de consumo, estudiado durante todo el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param sc costos de almacenamiento asociados al commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double consumptionCommodity(double s, double sc, double r,  double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Gives the same result as investmentCommodity for equal inputs.
		payUp();
		return reference.consumptionCommodity(s, sc, r,  maturity);
	}
	
	/**
	*Costos de almacenamiento proporcional para posiciones de consumo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param u cantidad del costo de almacenamiento.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double consumptionCommodityWithProportionateCosts(double s, double u, double r, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload of the proportional-cost consumption case.
		payUp();
		return reference.consumptionCommodityWithProportionateCosts(s, u, r, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	
	}
	
	/**
	*Costos de almacenamiento proporcional para posiciones de consumo, en
	*un periodo completo de tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param u cantidad del costo de almacenamiento.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return valor teorico de la posicion en futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double consumptionCommodityWithProportionateCosts(double s, double u, double r,  double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Gives the same result as investmentCommodityWithProportionateCosts.
		payUp();
		return reference.consumptionCommodityWithProportionateCosts(s, u, r, maturity);
	
	}
	
	/**
	*Descubre el convenienceYield para posiciones de consumo, pagando
	*costos en terminos del commodity.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param sc costos de almacenamiento asociados al commodity.
	*@param r tasa de interes libre de riesgo.
	*@param f precio del commodity negociado en el mercado de futuros.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return rendimiento sobre la posicion de consumo del commodity.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double convenienceYield(double s, double sc, double r, double f,  Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. A zero year fraction makes the implementation divide by zero.
		payUp();
		return reference.convenienceYield(s, sc, r, f, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	*Descubre el convenienceYield para posiciones de consumo, pagando
	*costos en terminos del commodity, estudiado para todo el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param sc costos de almacenamiento asociados al commodity.
	*@param r tasa de interes libre de riesgo.
	*@param f precio del commodity negociado en el mercado de futuros.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return rendimiento sobre la posicion de consumo del commodity.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double convenienceYield(double s, double sc, double r, double f, double maturity)throws FuturesOnCommoditiesDemoException
	{
		// The implementation divides by maturity, so zero gives Infinity or NaN.
		payUp();
		return reference.convenienceYield(s, sc, r, f, maturity);
	}

	/**
	*Descubre el convenienceYield para posiciones de consumo, pagando
	*costos en terminos proporcionales al valor del commodity.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param u rendemiento/ingreso del commodity.
	*@param r tasa de interes libre de riesgo.
	*@param f precio del commodity negociado en el mercado de futuros.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return rendimiento sobre la posicion de consumo del commodity.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double convenienceYieldWithProportionalCosts(double s, double u, double r, double f, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload of the proportional-cost yield.
		payUp();
		return reference.convenienceYieldWithProportionalCosts(s, u, r, f, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	*Descubre el convenienceYield para posiciones de consumo, pagando
	*costos en terminos proporcionales al valor del commodity, estudiado 
	*a traves de todo el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param u rendemiento/ingreso del commodity.
	*@param r tasa de interes libre de riesgo.
	*@param f precio del commodity negociado en el mercado de futuros.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return rendimiento sobre la posicion de consumo del commodity.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double convenienceYieldWithProportionalCosts(double s, double u, double r, double f,  double maturity)throws FuturesOnCommoditiesDemoException
	{
		// The implementation divides by maturity. It also needs f and s positive for the
		// logarithms.
		payUp();
		return reference.convenienceYieldWithProportionalCosts(s, u, r, f, maturity);
	}

	/**
	* Descubre el convenienceYield para posiciones de consumo, dados tanto
	* el carry como el costo proporcional para el commodity.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param f precio del commodity negociado en el mercado de futuros.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return rendimiento adicional sobre la posicion de consumo de un commodity.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double convenienceYieldFromCarry(double s, double f, double r,  Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. The dates are converted to years first.
		payUp();
		return reference.convenienceYieldFromCarry(s, f, r,  BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	* Descubre el convenienceYield para posiciones de consumo, dados tanto
	* el carry como el costo proporcional para el commodity, estudiado durante
	* un periodo de tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param f precio del commodity negociado en el mercado de futuros.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return rendimiento adicional sobre la posicion de consumo de un commodity.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan las invocaciones
	*a metodos en esta demo.
	*/
	public double convenienceYieldFromCarry(double s, double f, double r,  double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit, then computes r - ln(f/s)/T.
		payUp();
		return reference.convenienceYieldFromCarry(s, f, r,  maturity);
	}

	/**
	* Valore una posicion de inversion sobre el commodity subyacente, el cual
	* fluctua su costo de almacenamiento.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return precio teorico del futuro sobre un commodity subyacente.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double investmentCommodityWithCarry(double s, double r, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. There is no cost term, only growth at r.
		payUp();
		return reference.investmentCommodityWithCarry(s, r, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	* Valore una posicion de inversion sobre el commodity subyacente, el cual
	* fluctua su costo de almacenamiento.Estudiado durante el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return precio teorico del futuro sobre un commodity subyacente.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double investmentCommodityWithCarry(double s, double r,  double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit, then computes s*e^(r*T).
		payUp();
		return reference.investmentCommodityWithCarry(s, r, maturity);
	}
	
	/**
	* Valore las posiciones donde el commodity es poseido por su valor
	* de consumo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param c rendimiento por conveniencia del commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return primera aproximación al costo teorico de las operaciones
	* con commodities.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double consumptionCommodityWithCarry(double s, double c, double r,Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. c is subtracted from r in the exponent.
		payUp();
		return reference.consumptionCommodityWithCarry(s, c, r, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	* Valore las posiciones donde el commodity es poseido por su valor
	* de consumo,estudiado durante todo el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param c rendimiento por conveniencia del commodity.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return primera aproximacion al costo teorico de las operaciones
	* con commodities.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double consumptionCommodityWithCarry(double s, double c, double r,double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit, then computes s*e^((r-c)*T).
		payUp();
		return reference.consumptionCommodityWithCarry(s, c, r, maturity);
	}

	/**
	* Costo (cantidad continuamente compuesta) determinado por las
	* operaciones con el commodity.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param f precio indicado al mercado por el futuro.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return costo de mantenimiento de un commodity en un mercado de
	*futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double costOfCarry(double s, double f, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Date overload. A zero year fraction makes the implementation divide by zero.
		payUp();
		return reference.costOfCarry(s, f, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	* Costo (cantidad continuamente compuesta) determinado por las
	* operaciones con el commodity.Estudiado durante todo el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param f precio indicado al mercado por el futuro.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return costo de mantenimiento de un commodity en un mercado de
	*futuros.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double costOfCarry(double s, double f, double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit, then computes ln(f/s)/T.
		payUp();
		return reference.costOfCarry(s, f, maturity);
	}
	
	/**
	* Costo (continuamente compuesto) determinado por las
	* operaciones con el commodity, el cual es poseido por 
	* su valor de consumo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param f precio indicado al mercado por el futuro.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return precio contado del commodity subyacente.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double costOfCarryForConsumption(double s, double f, double r, Date valueDate,Date maturity,BusinessCalendar calendar)throws FuturesOnCommoditiesDemoException
	{
		// Passes r as the third argument, which the implementation names c and adds to the result.
		payUp();
		return reference.costOfCarryForConsumption(s, f, r, BusinessCalendarTimeConversions.yearsBetweenAsDouble(valueDate,maturity,calendar));
	}
	
	/**
	* Costo (continuamente compuesto) determinado por las
	* operaciones con el commodity, el cual es poseido por 
	* su valor de consumo.Estudiado durante todo el tiempo.
	*@param s precio indicado al mercado por el commodity subyacente.
	*@param f precio indicado al mercado por el futuro.
	*@param r tasa de interes libre de riesgo.
	*@param maturity cantidad de tiempo hasta el vencimiento con unidades
	*expresadas en anos.
	*@return precio contado del commodity subyacente.
	*@exception FuturesOnCommoditiesDemoException Se dispara la excepcion cuando se agotan
	*las invocaciones a metodos en esta demo.
	*/
	public double costOfCarryForConsumption(double s, double f, double r,double maturity)throws FuturesOnCommoditiesDemoException
	{
		// Spends a credit. The result is ln(f/s)/T plus the third argument.
		payUp();
		return reference.costOfCarryForConsumption(s, f, r, maturity);
	}

	//Esta es una clase anidada que provee la implementacion real de esta clase
	private static class FuturesOnCommoditiesImplementation implements java.io.Serializable
	{
		/**
		 * Computes (s+sc)*e^(r*T). For example, (100+2)*e^(0.05) is about 107.23.
		 */
		public double investmentCommodity(double s, double sc, double r, double maturity)
		{
			return (s + sc) * java.lang.Math.exp(r*maturity);
		}
		/**
		 * Computes s*e^((r+u)*T). For example, r = 0.05, u = 0.01, T = 1 gives about 106.18 for s
		 * = 100.
		 */
		public double investmentCommodityWithProportionateCosts(double s, double u, double r, double maturity)
		{
			return s* java.lang.Math.exp((r+u)*maturity);
		}
		public double consumptionCommodity(double s, double sc, double r, double maturity)
		{
			return (s+ sc) * java.lang.Math.exp(r*maturity);
		}
		public double consumptionCommodityWithProportionateCosts(double s, double u, double r, double maturity)
		{
			return s * java.lang.Math.exp((r+u)*maturity);
		}
		public double convenienceYield(double s, double sc, double r, double f, double maturity)
		{
			return r+ (java.lang.Math.log((s+sc)/f)-  java.lang.Math.log(1))/ maturity;
		}

		public double convenienceYieldWithProportionalCosts(double s, double u, double r, double f, double maturity)
		{
			// Computes r + u - (ln f - ln s)/T. For example, r = 0.05, u = 0.01, f = s, T = 1
			// gives 0.06.
			return r + u - (java.lang.Math.log(f) - java.lang.Math.log(s))/ maturity;
		}

		public double convenienceYieldFromCarry(double s, double f, double r, double maturity)
		{
			// For example, r = 0.05, f = 105, s = 100, T = 1 gives 0.05 - 0.0488, about 0.0012.
			return  r - (1/maturity) * java.lang.Math.log(f/s);
		}

		public double investmentCommodityWithCarry(double s,  double r,  double maturity)
		{
			return s * java.lang.Math.exp(r*maturity);
		}
		
		public double consumptionCommodityWithCarry(double s, double c, double r, double maturity)
		{
			// Convenience yield c lowers the growth rate. For example, r = 0.05, c = 0.02 grows s
			// by e^0.03.
			return  s * java.lang.Math.exp((r-c)*maturity);
		}
		
		public double costOfCarry(double s, double f, double maturity)
		{
			// Annualized log ratio. For example, f = 110, s = 100, T = 2 gives about 0.0477. f/s
			// must be positive for a finite result.
			return (1/maturity)* java.lang.Math.log(f/s);
		}

		public double costOfCarryForConsumption(double s, double f, double c, double maturity)
		{
			 return (1/maturity)* java.lang.Math.log(f/s)+c;
		}
	
		
	}
	
	//------------------------------------------------------------------------------------
	// Licensing and so on
	//------------------------------------------------------------------------------------

	private static int creditsLeft = 550;

	/**
	 * The check comes before the decrement, so 550 calls succeed per JVM, shared by all instances.
	 */
	private void payUp() throws FuturesOnCommoditiesDemoException
	{
		// The static counter is unsynchronized, and only a JVM restart refills it.
		if( creditsLeft == 0 )
		{
			throw new FuturesOnCommoditiesDemoException("The demo version of the `FuturesOnCommodities' class became unavailable after 550 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
		}

		creditsLeft--;
	}

}
