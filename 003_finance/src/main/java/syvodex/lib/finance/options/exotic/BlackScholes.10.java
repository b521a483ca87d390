/*
 * Nested types that give a stochastic model's context graph its scalar contexts, and that estimate
 * option Greeks by finite differences. Each Generic*Context keeps one real variable at local index
 * 0 and lists its type codes through getTypes. For each of those codes it reports which local
 * variables its functions depend on. The two average contexts also carry one memory variable that
 * grows by each increment passed to getUpdatedMemoryVariables. GreekFinder finds a context in the
 * model's initial context graph by type code or by name, changes its value in place, reprices
 * through Pricer with model.getUpdatedModel, and forms forward differences; theta moves the
 * simulation time instead of a variable.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public class BlackScholes implements Serializable {

    /**
     * Holds the contract and context interfaces, their scalar context implementations and
     * GreekFinder; it is Serializable along with its nested classes, so models and contracts built
     * from them can be serialized.
     */
    private static class BlackScholesImplementation implements Serializable {

        /**
         * Read view for a context whose value is a running weighted sum, so that dividing by the
         * accumulated weight gives an arithmetic mean.
         */
        private interface ArithmeticAverageContext {

            double getArithmeticAverage() throws EvaluationException;
        }


        /**
         * The contract form that GreekFinder hands to Pricer.getFairValue; it is Serializable so
         * contracts can travel with the serialized implementation.
         */
        private interface GeneralContract extends Serializable {

            CashExchange[] getAccumulatedCashflow(double current,
                                                  double notional,
                                                  ContextGraph contextGraph,
                                                  Path path,
                                                  StochasticDifferentialModel model) throws EvaluationException;

            double getExpiry();

            boolean needsUpdatedModel();

        }

        /**
         * Read view for a context whose value is a weighted sum of logarithms, so that the mean is
         * recovered through exp.
         */
        private interface GeometricAverageContext {

            double getGeometricAverage() throws EvaluationException;
        }

        private interface MaxContext {

            double getMax();
        }
        private interface MinContext {

            double getMin();
        }
        /**
         * The RW interfaces join a read view, its setter view and ScalarContextRW, so
         * GreekFinder.getScalarContextRW can cast any of these contexts to one writable scalar
         * type.
         */
        private static interface NumeraireContextRW extends NumeraireContext, NumeraireContextW, ScalarContextRW {
        }
        private static interface PriceContextRW extends PriceContext, PriceContextW, ScalarContextRW {
        }
        private static interface ScalarContextRW extends ScalarContext, ScalarContextW {
        }
        private static interface SpotRateContextRW extends SpotRateContext, SpotRateContextW, ScalarContextRW {
        }
        /**
         * Read view over one packed double: the sign says whether the trigger fired and the
         * magnitude holds extra information, as built by GenericTriggerContext.packValue.
         */
        private static interface TriggerContext {

            double getAdditionalInfo();

            boolean isTriggered();

            double getPackedValue();
        }
        private static interface VolatilityContextRW extends VolatilityContext, VolatilityContextW, ScalarContextRW {
        }
        //------------------- Context Implementations -------------------------
        private static class GenericArithmeticAverageContext extends GenericScalarContext implements ArithmeticAverageContext {

            /**
             * Memory variable 0 holds the accumulated weight and starts at 0.0; the context's
             * value holds the weighted sum.
             */
            public GenericArithmeticAverageContext(final String name,
                                                   final double value) {
                super(name, value, new double[]{0.0});
            }

            /**
             * The copy constructor backs clone, so a copy keeps this subclass and its behaviour.
             */
            public GenericArithmeticAverageContext(GenericArithmeticAverageContext context) {
                super(context);
            }

            /**
             * Gives the mean as weighted sum divided by accumulated weight; for example, a value
             * of 300.0 with memory 3.0 gives 100.0. Before any increment is applied the memory is
             * still 0.0, so Java double division gives Infinity or NaN.
             */
            public double getArithmeticAverage() throws EvaluationException {
                final double sumLastTimesLastDFs = getMemoryVariable(0);
                return getValue() / sumLastTimesLastDFs;
            }

            @Override
			public Object clone() {
                return new GenericArithmeticAverageContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 12)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               12};
            }

            @Override
			public double[] getUpdatedMemoryVariables(
                    final double simulationTime,
                    final double increment) throws EvaluationException {
                final double sumLastTimesLastDFs = getMemoryVariable(0);
                return new double[]{sumLastTimesLastDFs +
                                   increment};
            }

        }
        /**
         * Same layout as the arithmetic context, but the value is read as a sum of logarithms and
         * the class declares type 13.
         */
        private static class GenericGeometricAverageContext extends GenericScalarContext implements GeometricAverageContext {

            public GenericGeometricAverageContext(final String name,
                                                  final double value) {
                super(name, value, new double[]{0.0});
            }

            public GenericGeometricAverageContext(GenericGeometricAverageContext context) {
                super(context);
            }

            /**
             * Returns exp(sum / weight); for example, a value of 6.0 with memory 3.0 gives
             * exp(2.0), about 7.389. A weight of 0.0 leads to exp of Infinity or NaN.
             */
            public double getGeometricAverage() throws EvaluationException {
                final double sumLastTimesLastDFs = getMemoryVariable(0);
                return Math.exp(getValue() / sumLastTimesLastDFs);
            }


            @Override
			public Object clone() {
                return new GenericGeometricAverageContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 13)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               13};
            }

            @Override
			public double[] getUpdatedMemoryVariables(
                    final double simulationTime,
                    final double increment) throws EvaluationException {
                final double sumLastTimesLastDFs = getMemoryVariable(0);
                return new double[]{sumLastTimesLastDFs +
                                   increment};
            }

        }

        /**
         * Keeps no memory variables; getMax just returns the value held at index 0, and the class
         * adds type 15 to the scalar types.
         */
        private static class GenericMaxContext extends GenericScalarContext implements MaxContext {

            public GenericMaxContext(final String name,
                                     final double value) {
                super(name, value, new double[]{});
            }

            public GenericMaxContext(GenericMaxContext context) {
                super(context);
            }

            public double getMax() {
                return getValue();
            }

            @Override
			public Object clone() {
                return new GenericMaxContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 15)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               15};
            }

        }
        /**
         * Mirror of GenericMaxContext with type 16; getMin returns the value held at index 0, and
         * the class keeps no memory.
         */
        private static class GenericMinContext extends GenericScalarContext implements MinContext {

            public GenericMinContext(final String name,
                                     final double value) {
                super(name, value, new double[]{});
            }

            public GenericMinContext(GenericMinContext context) {
                super(context);
            }

            public double getMin() {
                return getValue();
            }

            @Override
			public Object clone() {
                return new GenericMinContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 16)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               16};
            }

        }
        /**
         * Writable scalar that holds a numeraire at index 0 and declares type 10.
         */
        private static class GenericNumeraireContext extends GenericScalarContext implements NumeraireContextRW {

            public GenericNumeraireContext(final String name,
                                           final double numeraire) {
                super(name, numeraire, new double[]{});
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

            public void setNumeraire(final double numeraire) {
                setValue(numeraire);
            }

            /**
             * Ignores all three arguments and returns the numeraire the context currently holds,
             * so alpha has no effect on the result.
             */
            public double interpolate(final double lastNumeraire,
                                      final double newNumeraire,
                                      final double alpha) {
                return getNumeraire();
            }

            @Override
			public Object clone() {
                return new GenericNumeraireContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 10)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               10};
            }

        }
        /**
         * Writable scalar that holds a price at index 0 and declares type 2, which is the code
         * GreekFinder.getDelta and getGamma look up.
         */
        private static class GenericPriceContext extends GenericScalarContext implements PriceContextRW {

            public GenericPriceContext(final String name,
                                       final double price) {
                super(name, price, new double[]{});
            }

            public GenericPriceContext(GenericPriceContext context) {
                super(context);
            }

            public int getPriceIndex() {
                return getValueIndex();
            }

            public double getPrice() {
                return getValue();
            }

            public void setPrice(final double price) {
                setValue(price);
            }

            @Override
			public Object clone() {
                return new GenericPriceContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 2)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               2};
            }

        }
        /**
         * Base for all contexts here: it passes Context a single-variable array with the value at
         * index 0, plus the caller's memory array, and supports only types 0 and 1.
         */
        private static class GenericScalarContext extends Context implements ScalarContextRW {

            public GenericScalarContext(final String name,
                                        final double value,
                                        final double[] memoryVariables) {
                // The value array always has length one, which is why getValueIndex can return the
                // constant 0.
                super(name, new double[]{value}, memoryVariables);
            }

            public GenericScalarContext(GenericScalarContext context) {
                super(context);
            }

            public int getValueIndex() {
                return 0;
            }

            public double getValue() {
                return getVariable(0);
            }

            public void setValue(final double value) {
                setVariable(0, value);
            }

            @Override
			public Object clone() {
                return new GenericScalarContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if (type == 1) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1};
            }

        }

        /**
         * Writable scalar that holds a spot rate at index 0 and declares type 4, which
         * GreekFinder.getRho looks up.
         */
        private static class GenericSpotRateContext extends GenericScalarContext implements SpotRateContextRW {

            public GenericSpotRateContext(final String name,
                                          final double spotRate) {
                super(name, spotRate, new double[]{});
            }

            public GenericSpotRateContext(GenericSpotRateContext context) {
                super(context);
            }

            public int getSpotRateIndex() {
                return getValueIndex();
            }

            public double getSpotRate() {
                return getValue();
            }

            public void setSpotRate(final double spotRate) {
                setValue(spotRate);
            }

            @Override
			public Object clone() {
                return new GenericSpotRateContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 4)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               4};
            }

        }

        private static class GenericTriggerContext extends GenericScalarContext implements TriggerContext {
            /**
             * Smallest magnitude that packValue writes. It keeps a sign that can be read when the
             * additional information is zero, because 0.0 > 0.0 is false and a fired trigger would
             * otherwise read as not fired.
             */
            private static final double ZERO = 1.e-9;

            public GenericTriggerContext(final String name,
                                         final double value) {
                super(name, value, new double[]{});
            }

            public GenericTriggerContext(GenericTriggerContext context) {
                super(context);
            }

            public double getAdditionalInfo() {
                return extractAdditionalInfo(getValue());
            }

            public boolean isTriggered() {
                return extractTriggerState(getValue());
            }

            public double getPackedValue() {
                return getValue();
            }

            // The sign carries the trigger state, the magnitude the additional info.
            public static double packValue(final boolean triggered,
                                           final double additionalInfo) {
                // For example, packValue(true, 5.0) gives 5.0, packValue(false, 5.0) gives -5.0,
                // and packValue(true, 0.0) gives 1e-9. The round trip holds only for non-negative
                // additional information: packValue(true, -3.0) gives -3.0, which reads back as
                // not fired with information 3.0.
                if (Math.abs(additionalInfo) <= ZERO) {
                    return triggered ? ZERO : -ZERO;
                } else {
                    return triggered ? additionalInfo : -additionalInfo;
                }
            }

            public static double extractAdditionalInfo(final double packedValue) {
                // Magnitudes at or below ZERO read back as 0.0, so the 1e-9 placeholder written by
                // packValue never appears as real information.
                return (Math.abs(packedValue) <= ZERO) ? 0.0 : Math.abs(packedValue);
            }

            /**
             * Only the sign matters here; the ZERO placeholder from packValue keeps this test
             * correct when the additional information is 0.0.
             */
            public static boolean extractTriggerState(final double packedValue) {
                return packedValue > 0.0;
            }

            @Override
			public Object clone() {
                return new GenericTriggerContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 17)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               17};
            }

        }

        /**
         * Writable scalar that holds a volatility at index 0 and declares type 3, which
         * GreekFinder.getVega looks up.
         */
        private static class GenericVolatilityContext extends GenericScalarContext implements VolatilityContextRW {

            public GenericVolatilityContext(final String name,
                                            final double volatility) {
                super(name, volatility, new double[]{});
            }

            public GenericVolatilityContext(GenericVolatilityContext context) {
                super(context);
            }

            public int getVolatilityIndex() {
                return getValueIndex();
            }

            public double getVolatility() {
                return getValue();
            }

            public void setVolatility(final double volatility) {
                setValue(volatility);
            }

            @Override
			public Object clone() {
                return new GenericVolatilityContext(this);
            }

            @Override
			public int[] getLocalIndexesForVariablesOnWhichContextFunctionsDepend(final int type)
                    throws EvaluationException {
                if (type == 0) {
                    return new int[0];
                } else if ((type == 1) ||
                        (type == 3)) {
                    return new int[]{0};
                } else {
                    throw new EvaluationException("This context does not support the type: " +
                                                  Context.getTypeName(type));
                }
            }

            @Override
			public int[] getTypes() {
                return new int[]{0,
                               1,
                               3};
            }

        }
        //------------- Methods to build the finite difference Greeks ----------
        private static class GreekFinder {

            /**
             * Groups an initial context, the context to be changed and the writable scalar view of
             * that context.
             */
            private static class ContextSet {
                Context initialContext;
                Context variableContext;
                ScalarContextRW scalarContextRW;
            }


            /**
             * Forward difference (V(x + bump) - V(x)) / bump. The base price must be taken before
             * setValue, because the context is changed in place inside the model's initial context
             * graph. The repricing then goes through getUpdatedModel so the model sees the new
             * value. For example, prices 10.0 and 10.5 with bump 0.01 give 50.0.
             */
            private double getFirstDerivative(final Context initialContext,
                                              final Context variableContext,
                                              final GeneralContract contract,
                                              final StochasticDifferentialModel model,
                                              final Pricer pricer,
                                              final double simulationTime,
                                              final double bump) throws EvaluationException {
                // Throws EvaluationException if the context found is not a single-variable context
                // or is read-only.
                final ScalarContextRW scalarContextRW = getScalarContextRW(variableContext);
                final double value1 = pricer.getFairValue(contract, model, simulationTime).getPrice();
                final double variable = scalarContextRW.getValue();
                scalarContextRW.setValue(variable + bump);
                // The model is rebuilt from the same initialContext object whose variable was just
                // changed, so the change reaches the pricing.
                final double value2 = pricer.getFairValue(contract, model.getUpdatedModel(initialContext, simulationTime),
                                                          simulationTime).getPrice();
                // A zero bump makes this division give Infinity or NaN.
                return (value2 - value1) / bump;
            }

            private double getFirstDerivative(
                    final int type,
                    final GeneralContract contract,
                    final StochasticDifferentialModel model,
                    final Pricer pricer,
                    final double simulationTime,
                    final double bump) throws EvaluationException {
                // Uses the first context in the graph that declares the given type code, so when
                // several contexts share a code only that first one is changed.
                final Context initialContext = model.getInitialContext();
                return getFirstDerivative(initialContext,
                                          initialContext.contextGraph.findFirstByType(type),
                                          contract, model, pricer,
                                          simulationTime,
                                          bump);
            }

            public double getFirstDerivative(final String name,
                                             final GeneralContract contract,
                                             final StochasticDifferentialModel model,
                                             final Pricer pricer,
                                             final double simulationTime,
                                             final double bump) throws EvaluationException {
                // Looks up the context by its name, so any writable scalar in the graph can be
                // changed, not only the standard price, volatility or rate contexts.
                final Context initialContext = model.getInitialContext();
                return getFirstDerivative(initialContext,
                                          initialContext.contextGraph.findByName(name),
                                          contract, model, pricer,
                                          simulationTime,
                                          bump);
            }

            public double getDelta(final GeneralContract contract,
                                   final StochasticDifferentialModel model,
                                   final Pricer pricer,
                                   final double simulationTime,
                                   final double bump) throws EvaluationException {
                // Type 2 is the code that GenericPriceContext declares, so delta is the first
                // derivative of the price with respect to the underlying price.
                return getFirstDerivative(2,
                                          contract,
                                          model,
                                          pricer,
                                          simulationTime,
                                          bump);
            }
            /**
             * Forward second difference (V(x+2h) - 2V(x+h) + V(x)) / h², using three pricings with
             * the variable stepped up twice in place. For example, 10.0, 10.5 and 11.02 with h =
             * 0.5 give 0.02 / 0.25 = 0.08.
             */
            private double getSecondDerivative(final Context initialContext,
                                               final Context variableContext,
                                               final GeneralContract contract, final StochasticDifferentialModel model,
                                               final Pricer pricer, final double simulationTime,
                                               final double bump) throws EvaluationException {
                final ScalarContextRW scalarContextRW = getScalarContextRW(variableContext);

                final double value0 = pricer.getFairValue(contract, model, simulationTime).getPrice();
                double variable = scalarContextRW.getValue();
                scalarContextRW.setValue(variable + bump);
                final double value1 = pricer.getFairValue(contract, model.getUpdatedModel(initialContext, simulationTime),
                                                          simulationTime).getPrice();
                // Reads the value again after the first step, so the second step lands on x + 2h
                // instead of x + h.
                variable = scalarContextRW.getValue();
                scalarContextRW.setValue(variable + bump);
                final double value2 = pricer.getFairValue(contract, model.getUpdatedModel(initialContext, simulationTime),
                                                          simulationTime).getPrice();
                return (value2 - 2.0 * value1 + value0) / (bump * bump);
            }

            private double getSecondDerivative(
                    final int type,
                    final GeneralContract contract,
                    final StochasticDifferentialModel model,
                    final Pricer pricer,
                    final double simulationTime,
                    final double bump) throws EvaluationException {
                // Finds the context by type code the same way the first-derivative overload does,
                // taking the first match in the graph.
                final Context initialContext = model.getInitialContext();
                return getSecondDerivative(initialContext,
                                          initialContext.contextGraph.findFirstByType(type),
                                          contract, model, pricer,
                                          simulationTime,
                                          bump);
            }

            public double getSecondDerivative(final String name,
                                              final GeneralContract contract,
                                              final StochasticDifferentialModel model,
                                              final Pricer pricer,
                                              final double simulationTime,
                                              final double bump) throws EvaluationException {
                final Context initialContext = model.getInitialContext();
                return getSecondDerivative(initialContext,
                                          initialContext.contextGraph.findByName(name),
                                          contract, model, pricer,
                                          simulationTime,
                                          bump);
            }

            public double getGamma(final GeneralContract contract,
                                   final StochasticDifferentialModel model,
                                   final Pricer pricer,
                                   final double simulationTime,
                                   final double bump) throws EvaluationException {
                // Second derivative with respect to the type 2 price context, with the bump
                // applied twice.
                return getSecondDerivative(2, contract, model, pricer, simulationTime, bump);
            }

            /**
             * Two separate failures are reported. A context that lacks type 1 is not a
             * single-variable context. A context with type 1 that cannot be cast to
             * ScalarContextRW is read-only. The failed cast is caught and turned into an
             * EvaluationException.
             */
            private ScalarContextRW getScalarContextRW(final Context context) throws EvaluationException {
                // type 1: the context provides a single scalar variable
                if (!context.hasType(1)) {
                    final String name = context.getName();
                    throw new EvaluationException("The specified name (" + name + ") points" +
                                                  " to a context which is not scalar (i.e. provides a single real varaible" +
                                                  ", like a price, a volatility, a spot rate); context = " +
                                                  context.toString());
                }
                ScalarContextRW scalarContextRW = null;
                try {
                    scalarContextRW = (ScalarContextRW) context;
                } catch (final ClassCastException e) {
                    final String name = context.getName();
                    throw new EvaluationException("The specified name (" + name + ") points" +
                                                  " to a read-only context (usually this means that the value provided" +
                                                  " by the context is not a model variable, but the result of an algorithm applied on" +
                                                  " several model variables; context = " + context.toString());
                }
                return scalarContextRW;
            }

            /**
             * Forward difference in time: the contract is priced at simulationTime and again at
             * simulationTime + step, on a model rebuilt from the unchanged initial context for the
             * later time. For example, 10.0 then 9.98 with step 0.01 gives -2.0.
             */
            public double getTheta(final GeneralContract contract,
                                   final StochasticDifferentialModel model,
                                   final Pricer pricer, final double simulationTime, final double step) throws EvaluationException {
                final Context initialContext = model.getInitialContext();
                final double value1 = pricer.getFairValue(contract, model, simulationTime).getPrice();
                final double value2 = pricer.getFairValue(contract,
                        model.getUpdatedModel(initialContext, simulationTime + step),
                        simulationTime + step).
                        getPrice();
                return (value2 - value1) / step;
            }

            /**
             * First derivative with respect to the type 4 spot-rate context.
             */
            public double getRho(final GeneralContract contract,
                                 final StochasticDifferentialModel model,
                                 final Pricer pricer,
                                 final double simulationTime,
                                 final double bump) throws EvaluationException {
                return getFirstDerivative(4, contract, model, pricer, simulationTime, bump);
            }

            /**
             * First derivative with respect to the type 3 volatility context.
             */
            public double getVega(final GeneralContract contract,
                                  final StochasticDifferentialModel model,
                                  final Pricer pricer,
                                  final double simulationTime,
                                  final double bump) throws EvaluationException {
                return getFirstDerivative(3, contract, model, pricer, simulationTime, bump);
            }

        }
    }
}
