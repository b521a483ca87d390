/*
 * Prices options on a one-dimensional stock-price grid by stepping the Black-Scholes equation
 * forward in time-to-expiry, starting from the payoff at expiry, using a fully implicit or a
 * Crank-Nicholson scheme. Each time layer is a tridiagonal system, solved either by tridag or by
 * the relaxation sweep tridagSOR, which also combines every node with the payoff through
 * asymmetricMax. FiniteDifference reads its payoff and boundaries fields, so both must be assigned
 * before a pricing method runs, and validate checks these inputs. Payoff and boundary classes
 * choose their formula from integer codes in ExoticOptionsConstants, and the updating classes give
 * running rules for path-dependent variables.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * Serializable outer holder; all pricing logic lives in the nested BlackScholesImplementation.
 */
public class BlackScholes implements Serializable {

   /**
    * Groups the grid pricer, payoff and boundary implementations, the numeric constants and the
    * function and context interfaces that they share.
    */
   private static class BlackScholesImplementation implements Serializable {
      /**
       * Thrown by function and surface evaluations at points where a value cannot be produced;
       * each constructor only forwards its arguments to EvaluationException.
       */
      private static class NotDefinedException extends EvaluationException {
         NotDefinedException() {
            super();
         }

         NotDefinedException(String message) {
            super(message);
         }

         NotDefinedException(Throwable cause) {
            super(cause);
         }

         NotDefinedException(String message, Throwable cause) {
            super(message, cause);
         }
      }

      //--
      private interface Surface extends MultidimF {
         /**
          * Value of a two-variable function at (x, y).
          */
         double getValueAt(double x, double y) throws NotDefinedException;
      }

      //--
      private interface ScalarContextW {
         /**
          * Writable side of a scalar context, paired with the index of that value.
          */
         void setValue(double value);

         int getValueIndex();
      }

      //--
      private interface ScalarContext {
         /**
          * Readable side of a scalar context; reading may fail with EvaluationException.
          */
         double getValue() throws EvaluationException;
      }

      //--
      private interface PriceContextW extends ScalarContextW {
         /**
          * Adds a writable price and its index to a scalar context.
          */
         void setPrice(double value);

         int getPriceIndex();
      }

      //--
      private interface PriceContext extends ScalarContext {
         /**
          * Adds read access to a price.
          */
         double getPrice();
      }

      //--
      private interface ScalarContextRW extends ScalarContext, ScalarContextW {
      }

      //--
      private interface MultidimKOrderDiffF extends MultidimF {
         /**
          * Value of a derivative of order k_order taken with respect to the listed variables at
          * the point at.
          */
         double getKOrderDerivative(int k_order, int[] variables, double[] at)
              throws NotDefinedException;

         /**
          * Returns the derivative itself as a new multidimensional function.
          */
         MultidimF differentiate(int k_order, int[] variable)
              throws EvaluationException;
      }

      //--
      private interface Function extends MultidimF {
         /**
          * Value of a one-variable function at x.
          */
         double getValueAt(double x) throws NotDefinedException;

         /**
          * Integrating with respect to var gives a two-variable surface.
          */
         Surface integrate(int var) throws EvaluationException;

         /**
          * Definite integral starting at x0, returned as a one-variable function.
          */
         Function integrateFrom(double x0, int var)
              throws EvaluationException;
      }

      /**
       * Finite-difference pricer. A grid node j stands for stock price j * stock_inc, and the
       * value arrays hold one entry per node, including the two boundary nodes 0 and
       * stock_price_steps - 1.
       */
      private class FiniteDifference {
         /**
          * Gives the terminal values at time 0.0 and, inside tridagSOR, the value that every
          * relaxed node is combined with.
          */
         PayoffFunction payoff;
         /**
          * Its type() selects how the two edge nodes are handled: BT_DIRICHLET reads them from
          * DirichletBoundaries, and BT_SECOND_ORDER extrapolates them.
          */
         Boundaries boundaries;

         /**
          * cranckNicholsonFD sets this to true before its time loop and back to false after its
          * first SOR solve.
          */
         boolean debug_flag = false;

         /**
          * Relaxation sweep over the n interior rows. Row i stands for node i + 1, so it reads
          * u[i], u[i + 1] and u[i + 2] and writes u[i + 1], while u[0] and u[n + 1] are boundary
          * values that it leaves alone. It returns the number of sweeps needed to bring the sum of
          * squared changes down to precision_decim_digits, or -1 if max_iterations is reached
          * first.
          */
         int tridagSOR(double a[], double b[], double c[], double r[], double u[], int n, double precision_decim_digits, double relaxation_param, double stock_inc, double time_value, int max_iterations, double guess) throws Exception {
            int i, iter;
            double criterium;
            double u_bar[] = new double[n + 1];
            double[] stock = new double[1];
            double[] stock_prices = new double[1];
            stock_prices[0] = guess;

            // Drops the couplings to the two boundary nodes, whose terms the callers have already
            // moved into r. These writes land in the caller's arrays, so the two entries stay zero
            // in later calls as well.
            a[0] = 0;
            c[n - 1] = 0;

            // iterative process
            criterium = 1E300;
            // Starting criterium at 1E300 forces at least one sweep even for a large threshold.
            for (iter = 0; (criterium > precision_decim_digits && iter < max_iterations); iter++) {
               criterium = 0;
               for (i = 0; i <= n - 1; i++) {
                  // Gauss-Seidel step with relaxation factor relaxation_param. u[i] was already
                  // updated in this sweep, so each row uses the newest value of its lower
                  // neighbour.
                  u_bar[i + 1] = u[i + 1] + relaxation_param * (r[i] - a[i] * u[i] - b[i] * u[i + 1] - c[i] * u[i + 2]) / b[i];
                  // Node price for row i; for example, with stock_inc = 1.0, row 0 is node 1 at
                  // price 1.0.
                  stock[0] = (i + 1) * stock_inc;
                  // The relaxed value is combined with the payoff at this node, with guess passed
                  // as the path-dependent value.
                  u_bar[i + 1] = asymmetricMax(u_bar[i + 1], payoff.getValueAt(time_value, stock, stock_prices, 1));
                  // Accumulates the squared change that stops the loop; for changes of 0.01 and
                  // 0.02 it adds 0.0001 + 0.0004.
                  criterium += (u_bar[i + 1] - u[i + 1]) * (u_bar[i + 1] - u[i + 1]);
                  u[i + 1] = u_bar[i + 1];
               }
            }
            if (iter >= max_iterations) {
               return (-1);
            }
            else {
               return (iter);
            }
         }

         /**
          * Implementation of the fully implicit Finite Difference pricing
          * function.
          *
          * @param time_to_maturity   years to maturity
          * @param interest_rate      of risk free assets
          * @param volatility         per year as square root of variance
          * @param max_asset_price    upper bound for the set of asset prices
          * @param time_steps         number of equally spaced time intervals
          * @param stock_price_steps  number of equally spaced stock price intervals
          * @param precision_decim_digits
          * convergence threshold of the SOR iteration
          * @param use_SOR
          * set to true if the Gauss-Seidel with Relaxation Iterative algorithm is used
          * @return The result of option pricing.
          */
         double[] implicitFD(double time_to_maturity, double interest_rate, double volatility, double max_asset_price, int time_steps, int stock_price_steps, double precision_decim_digits, boolean use_SOR) throws ExoticOptionsException {
            // Preconditions: stock_price_steps must be at least 3, because the coefficient arrays
            // have length stock_price_steps - 2 and index stock_price_steps - 3 is read.
            // time_steps must be positive, and the payoff and boundaries fields must already be
            // set.
            double time_inc, stock_inc;
            double old_values[], new_values[];
            int time_counter, stock_counter;
            double temp_stock[] = new double[1];
            double path_dep_var[] = new double[1];
            double internal_relaxation_param;
            boolean relaxation_param_increasing;

            // Steps are uniform; for example, T = 1 with 100 steps gives time_inc = 0.01, and max
            // 200 with 200 steps gives stock_inc = 1.0 with nodes at prices 0 to 199.
            time_inc = (double) time_to_maturity / time_steps;
            stock_inc = max_asset_price / stock_price_steps;

            // Set the terminal values for all stock prices:
            old_values = new double[stock_price_steps];
            // old_values holds the layer that is already known and new_values the layer being
            // solved. After every step the new layer is copied into the old one.
            new_values = new double[stock_price_steps];

            try {
               for (stock_counter = 0; stock_counter <= stock_price_steps - 1; stock_counter++) {
                  temp_stock[0] = stock_counter * stock_inc;
                  // Terminal values come from the payoff at time 0.0 with no path-dependent
                  // values. Time counts forward from expiry here, so this is the starting layer.
                  old_values[stock_counter] = (payoff.getValueAt(0.0, temp_stock, null, 1));
               }
            }
            catch (Exception e) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
            }

            // Set up processes constants:
            double a[], b[], c[], r[];
            // One equation per interior node 1 to stock_price_steps - 2, stored at index node - 1.
            a = new double[stock_price_steps - 2];
            b = new double[stock_price_steps - 2];
            c = new double[stock_price_steps - 2];
            r = new double[stock_price_steps - 2];

            double squareVolatility2 = volatility * volatility;
            internal_relaxation_param = 1.0;
            relaxation_param_increasing = true;

            for (stock_counter = 1; stock_counter <= stock_price_steps - 2; stock_counter++) {
               // Implicit coefficients for node j. With r = 0.05, sigma = 0.2, dt = 0.01 and j =
               // 10, this gives a = 0.0025 - 0.02 = -0.0175, b = 1.0405 and c = -0.0225, and a + b
               // + c = 1 + r*dt.
               a[stock_counter - 1] = 0.5 * interest_rate * stock_counter * time_inc - 0.5 * squareVolatility2 * stock_counter * stock_counter * time_inc;
               b[stock_counter - 1] = 1.0 + squareVolatility2 * stock_counter * stock_counter * time_inc + interest_rate * time_inc;
               c[stock_counter - 1] = -0.5 * interest_rate * stock_counter * time_inc - 0.5 * squareVolatility2 * stock_counter * stock_counter * time_inc;
            }
            try {
               // Second-order boundaries set the top node to 2*V[N-1] - V[N-2]. Substituting that
               // into c*V[N] of the last interior row moves 2c into b and -c into a.
               if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  a[stock_price_steps - 3] = a[stock_price_steps - 3] - c[stock_price_steps - 3];
                  b[stock_price_steps - 3] = b[stock_price_steps - 3] + 2 * c[stock_price_steps - 3];
               }
            }
            catch (Exception e) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
            }

            // Solve tridiagonal system for every time layer iteratively:
            int last_iterations = 0;	// for SOR
            try {
               for (time_counter = 1; time_counter <= time_steps; time_counter++) {

                  // Compute right side (given) values for all stock prices:
                  for (stock_counter = 1; stock_counter <= stock_price_steps - 2; stock_counter++)
                  {
                     // The implicit right side is just the previous layer at the interior nodes.
                     r[stock_counter - 1] = old_values[stock_counter];
                  }
                  if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                     // Moves the known edge-node terms out of the first and last equations, using
                     // the edge values of the previous layer.
                     r[0] = r[0] - a[0] * old_values[0];
                     r[stock_price_steps - 3] = r[stock_price_steps - 3] - c[stock_price_steps - 3] * old_values[stock_price_steps - 1];
                  }
                  else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                     // Only the lower edge is moved to the right side; the upper edge is already
                     // folded into the last row's coefficients.
                     r[0] = r[0] - a[0] * old_values[0];
                  }

                  // Solve for all except fictional points:
                  if (use_SOR) {
                     // Rows run from u[1] to u[stock_price_steps - 2], with at most 10000 sweeps,
                     // and 0 is passed as the path-dependent guess. The previous layer left in
                     // new_values is the starting point of the sweep.
                     int current_iter = tridagSOR(a, b, c, r, new_values, stock_price_steps - 2, precision_decim_digits, internal_relaxation_param, stock_inc, time_counter * time_inc, 10000, 0);
                     // The relaxation factor rises by 0.05 while each layer needs fewer sweeps
                     // than the one before, then falls back once by 0.05 and stays there. For
                     // sweep counts 40, 35, 37 it goes 1.0, 1.05, 1.10 and then settles at 1.05. A
                     // return of -1 counts as fewer sweeps.
                     if (time_counter == 1) {
                        internal_relaxation_param += 0.05;
                     }
                     else if (relaxation_param_increasing == true) {
                        if (last_iterations > current_iter) {
                           internal_relaxation_param += 0.05;
                        }
                        else {
                           relaxation_param_increasing = false;
                           internal_relaxation_param -= 0.05;
                        }
                     }
                     last_iterations = current_iter;
                  }
                  else {
                     tridag(a, b, c, r, new_values, stock_price_steps - 2);
                  }

                  // Fill up boundary values as for original array:
                  if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                     try {
                        // Edge values at the current time: maxbound false gives the lower edge and
                        // true the upper one. temp_stock still holds the last price from the
                        // terminal loop.
                        new_values[0] = ((DirichletBoundaries) boundaries).getValueAt(time_counter * time_inc, 0, false, temp_stock, 1);
                        new_values[stock_price_steps - 1] = ((DirichletBoundaries) boundaries).getValueAt(time_counter * time_inc, 0, true, temp_stock, 1);
                     }
                     catch (ClassCastException e) {
                        // type() reported Dirichlet, yet the cast failed.
                        throw new ExoticOptionsException(BlackScholesImplementation.this, "Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
                     }
                     catch (Exception e) {
                        throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
                     }
                  }
                  else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                     // The zero-price node is discounted by one explicit step; with r = 0.05 and
                     // dt = 0.01 it is multiplied by 0.9995.
                     new_values[0] = (1 - interest_rate * time_inc) * old_values[0];
                     // Linear extrapolation from the two highest interior nodes, which keeps the
                     // second difference at the top equal to zero.
                     new_values[stock_price_steps - 1] = 2 * new_values[stock_price_steps - 2] - new_values[stock_price_steps - 3];
                  }
                  for (stock_counter = 0; stock_counter <= stock_price_steps - 1; stock_counter++) {
                     old_values[stock_counter] = new_values[stock_counter];
                  }
               }
            }
            catch (Exception e) {
               // Wraps every failure, including an ExoticOptionsException thrown above, in a new
               // ExoticOptionsException built from its toString text.
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
            }

            if (time_inc < time_to_maturity) {
               // After the final copy, both arrays hold the last layer, with one value per grid
               // node.
               return (new_values);
            }
            else {
               return (old_values);
            }
         }

         /**
          * Rejects missing payoff or boundaries, step counts below 1, and a non-positive sampling
          * period. Time and volatility may be slightly negative: -1e-7 passes the 1e-06 tolerance,
          * while -0.001 is rejected.
          */
         void validate(PayoffFunction payoff_param, Boundaries boundaries_param, int time_steps, int stock_price_steps, int path_dep_steps_param, int stock_price_start_param, double time_to_maturity_param, double volatility, double sampling_period_param) throws ExoticOptionsException {
            if (payoff_param == null) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Payoff function must be supplied prior to calling a pricing method.");
            }
            if (boundaries_param == null) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Boundaries must be supplied prior to calling a finite differencing pricing method.");
            }
            if (time_steps <= 0) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "time_steps must be at least 1");
            }
            if (stock_price_steps <= 0) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "stock_price_steps must be at least 1");
            }
            if (path_dep_steps_param <= 0) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "path_dep_steps must be at least 1");
            }
            if ((time_to_maturity_param < 0.0) && Math.abs(time_to_maturity_param) > 1e-06) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "time must be positive");
            }
            if ((volatility < 0.0) && Math.abs(volatility) > 1e-06) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "volatility must be positive");
            }
            if (sampling_period_param <= 0.0) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "sampling_period cannot be zero or negative");
            }
         }

         /**
          * Implementation of the Crank-Nicholson FD pricing
          * function.
          *
          * @param time_to_maturity  years to maturity
          * @param interest_rate     of risk free assets
          * @param volatility        per year as square root of variance
          * @param max_asset_price   upper bound for the set of asset prices
          * @param time_steps        number of equally spaced time intervals
          * @param stock_price_steps number of equally spaced stock price intervals
          * @param precision_decim_digits
          * convergence threshold of the SOR iteration
          * @param use_SOR
          * set to true if the Gauss-Seidel with Relaxation Iterative algorithm is used
          * @return The results of option price.
          */
         double[] cranckNicholsonFD(double time_to_maturity, double interest_rate, double volatility, double max_asset_price, int time_steps, int stock_price_steps, double precision_decim_digits, boolean use_SOR) throws ExoticOptionsException {
            // Same grid, preconditions, boundary handling and relaxation schedule as implicitFD.
            // Here the spatial operator is split evenly between the old and the new layer.
            double time_inc, stock_inc;
            double old_values[], new_values[];
            int time_counter, stock_counter;
            double temp_stock[] = new double[1];
            double internal_relaxation_param;
            boolean relaxation_param_increasing;

            time_inc = (double) time_to_maturity / time_steps;
            stock_inc = max_asset_price / stock_price_steps;
            // Set the terminal values for all stock prices:
            old_values = new double[stock_price_steps];
            new_values = new double[stock_price_steps];

            try {
               for (stock_counter = 0; stock_counter <= stock_price_steps - 1; stock_counter++) {
                  temp_stock[0] = stock_counter * stock_inc;
                  old_values[stock_counter] = (payoff.getValueAt(0.0, temp_stock, null, 1));
               }
            }
            catch (Exception e) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
            }

            // Set up processes constants:
            double a[], b[], c[], r[];
            a = new double[stock_price_steps - 2];
            b = new double[stock_price_steps - 2];
            c = new double[stock_price_steps - 2];
            r = new double[stock_price_steps - 2];

            double squareVolatility2 = volatility * volatility;
            internal_relaxation_param = 1.0;
            relaxation_param_increasing = true;
            for (stock_counter = 1; stock_counter <= stock_price_steps - 2; stock_counter++) {
               // The coefficients are half of the implicit ones. With r = 0.05, sigma = 0.2, dt =
               // 0.01 and j = 10, this gives a = -0.00875, b = 1.02025 and c = -0.01125.
               a[stock_counter - 1] = 0.25 * time_inc * (interest_rate * stock_counter - squareVolatility2 * stock_counter * stock_counter);
               b[stock_counter - 1] = 1 + 0.5 * time_inc * (interest_rate + squareVolatility2 * stock_counter * stock_counter);
               c[stock_counter - 1] = -0.25 * time_inc * (interest_rate * stock_counter + squareVolatility2 * stock_counter * stock_counter);
            }
            try {
               if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                  // Same folding of the extrapolated top node into the last interior row as in
                  // implicitFD. It changes only the left-side coefficients, not the explicit right
                  // side below.
                  a[stock_price_steps - 3] = a[stock_price_steps - 3] - c[stock_price_steps - 3];
                  b[stock_price_steps - 3] = b[stock_price_steps - 3] + 2 * c[stock_price_steps - 3];
               }
            }
            catch (Exception e) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
            }

            // Solve tridiagonal system for every time layer iteratively:
            int last_iterations = 0;	// for SOR
            // The flag stays true only until the first SOR solve resets it.
            debug_flag = true;
            try {
               for (time_counter = 1; time_counter <= time_steps; time_counter++) {
                  // Compute right side values for all stock prices:
                  for (stock_counter = 1; stock_counter <= stock_price_steps - 2; stock_counter++) {
                     // Explicit half of the step, equal to -c*V[j+1] + (2 - b)*V[j] - a*V[j-1]
                     // with the unmodified coefficients. For the example above these weights are
                     // 0.01125, 0.97975 and 0.00875.
                     r[stock_counter - 1] = 0.25 * time_inc * (interest_rate * stock_counter + squareVolatility2 * stock_counter * stock_counter) * old_values[stock_counter + 1] + (1 - 0.5 * time_inc * (interest_rate + squareVolatility2 * stock_counter * stock_counter)) * old_values[stock_counter] - 0.25 * time_inc * (interest_rate * stock_counter - squareVolatility2 * stock_counter * stock_counter) * old_values[stock_counter - 1];
                  }
                  if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                     r[0] = r[0] - a[0] * old_values[0];
                     r[stock_price_steps - 3] = r[stock_price_steps - 3] - c[stock_price_steps - 3] * old_values[stock_price_steps - 1];
                  }
                  else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                     r[0] = r[0] - a[0] * old_values[0];
                  }

                  // Solve for all except fictional points:
                  if (use_SOR) {
                     int current_iter = tridagSOR(a, b, c, r, new_values, stock_price_steps - 2, precision_decim_digits, internal_relaxation_param, stock_inc, time_counter * time_inc, 10000, 0);
                     debug_flag = false;
                     if (time_counter == 1) {
                        internal_relaxation_param += 0.05;
                     }
                     else if (relaxation_param_increasing == true) {
                        if (last_iterations > current_iter) {
                           internal_relaxation_param += 0.05;
                        }
                        else {
                           relaxation_param_increasing = false;
                           internal_relaxation_param -= 0.05;
                        }
                     }
                     last_iterations = current_iter;
                  }
                  else {
                     tridag(a, b, c, r, new_values, stock_price_steps - 2);
                  }

                  // fill up boundary values as for original array:
                  if (boundaries.type() == ExoticOptionsConstants.BT_DIRICHLET) {
                     try {
                        // Unlike implicitFD, this try only catches the cast failure. Other
                        // exceptions reach the outer handlers.
                        new_values[0] = ((DirichletBoundaries) boundaries).getValueAt(time_counter * time_inc, 0, false, temp_stock, 1);
                        new_values[stock_price_steps - 1] = ((DirichletBoundaries) boundaries).getValueAt(time_counter * time_inc, 0, true, temp_stock, 1);
                     }
                     catch (ClassCastException e) {
                        throw new ExoticOptionsException(BlackScholesImplementation.this, "Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
                     }
                  }
                  else if (boundaries.type() == ExoticOptionsConstants.BT_SECOND_ORDER) {
                     new_values[0] = (1 - interest_rate * time_inc) * old_values[0];
                     new_values[stock_price_steps - 1] = 2 * new_values[stock_price_steps - 2] - new_values[stock_price_steps - 3];
                  }
                  for (stock_counter = 0; stock_counter <= stock_price_steps - 1; stock_counter++) {
                     old_values[stock_counter] = new_values[stock_counter];
                  }
               }
            }
            catch (ExoticOptionsException e) {
               // Passed through unchanged, so the cast-failure message is not wrapped a second
               // time.
               throw e;
            }
            catch (Exception e) {
               throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: " + e.toString());
            }

            if (time_inc < time_to_maturity) {
               return (new_values);
            }
            else {
               return (old_values);
            }
         }
      }

      //--
      private static class ExoticOptionsException extends Exception {
         /**
          * The pricer instance that raised the exception; it is stored but never read here.
          */
         private final BlackScholesImplementation owner;

         public ExoticOptionsException(BlackScholesImplementation owner) {
            super();
            this.owner = owner;
         }

         public ExoticOptionsException(BlackScholesImplementation owner, String message) {
            super(message);
            this.owner = owner;
         }
      }

      //--
      private class AsianArithmeticUpdating implements SPDUpdating {
         public double updatingFormula(int new_num, double old_val, double new_val) {
            // Running arithmetic mean after new_num samples: with new_num = 3, old 10 and new 16,
            // it gives (2*10 + 16)/3 = 12.
            return ((new_num - 1.0) * old_val + new_val) / new_num;
         }
      }

      //--
      private class AsianGeometricUpdating implements SPDUpdating {
         public double updatingFormula(int new_num, double old_val, double new_val) {
            // Running geometric mean computed in log space, so both values must be positive. With
            // new_num = 2, old 4 and new 9, it gives exp((ln 4 + ln 9)/2) = 6.
            return Math.exp(((new_num - 1.0) * Math.log(old_val) + Math.log(new_val)) / new_num);
         }
      }

      //--
      private class LookbackMaxUpdating implements SPDUpdating {
         public double updatingFormula(int new_num, double old_val, double new_val) {
            // Running maximum; new_num is ignored.
            return Math.max(new_val, old_val);
         }
      }

      //--
      private class LookbackMinUpdating implements SPDUpdating {
         public double updatingFormula(int new_num, double old_val, double new_val) {
            // Running minimum; new_num is ignored.
            return Math.min(new_val, old_val);
         }
      }

      //--
      private class ExoticOptionsConstants {
         /**
          * Codes are reused across groups: CALL, LONG, STRIKE, BULL, BT_DIRICHLET and EUROPEAN all
          * equal 0, so a code only means something next to the field it is compared with.
          */
         public static final int CALL = 0; // types
         public static final int PUT = 1;
         public static final int LONG = 0; // types
         public static final int SHORT = 1;
         public static final int STRIKE = 0; // types
         public static final int RATE = 1;
         public static final int BULL = 0; // types
         public static final int BEAR = 1;
         public static final int BT_DIRICHLET = 0; // types
         public static final int BT_SECOND_ORDER = 1;
         public static final int EUROPEAN = 0; // types
         public static final int AMERICAN = 1;
         public static final int ASIAN_ARITHMETIC = 2;
         public static final int ASIAN_GEOMETRIC = 3;
         public static final int LOOKBACK_MAX = 4;
         public static final int LOOKBACK_MIN = 5;
         public static final int NON_SPD = -1; // not strongly path dependent

         /**
          * The scheme codes start at 6, so they differ from the exercise and path-dependence codes
          * 0 to 5.
          */
         public static final int EXPLICIT = 6;
         public static final int FULLY_IMPLICIT = 7;
         public static final int CRANCK_NICHOLSON = 8;
      }

      //--
      private class SimplePayoff implements PayoffFunction {
         int call_put;
         int long_short;
         double strike_price;

         public SimplePayoff(int call_put, int long_short, double strike_price)
              throws Exception {
            this.call_put = call_put;
            this.long_short = long_short;
            this.strike_price = strike_price;
         }

         /**
          * Vanilla payoff on stock_price[0]; time and the path-dependent array are ignored. Any
          * code pair not matched earlier gets the short put formula, so a strike of 100 at price
          * 90 gives -10.
          */
         public double getValueAt(double time_value, double[] stock_price, double[] stock_prices, int rowidx) {
            if (call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.LONG) {
               return Math.max(stock_price[0] - strike_price, 0.0);
            }
            else if (call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.SHORT) {
               return -Math.max(stock_price[0] - strike_price, 0.0);
            }
            else if (call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.LONG) {
               return Math.max(strike_price - stock_price[0], 0.0);
            }
            else {
               return -Math.max(strike_price - stock_price[0], 0.0);
            }
         }
      }

      //--
      private abstract class Dirichlet implements DirichletBoundaries {
         public Dirichlet()
              throws Exception {
         }

         /**
          * Final, so that every subclass reports BT_DIRICHLET, and the pricers' cast to
          * DirichletBoundaries matches the reported type.
          */
         public final int type() {
            return ExoticOptionsConstants.BT_DIRICHLET;
         }

         public abstract double getValueAt(double time_value, int rowidx, boolean maxbound, double[] stock_price, int price_root_index);
      }

      //--
      private class SimpleBoundaries extends Dirichlet implements DirichletBoundaries {
         int european_american;
         int call_put;
         int long_short;
         double strike_price;
         double max_asset_price; //for call
         double interest;
         double dividend;

         public SimpleBoundaries(int european_american, int call_put, int long_short,
                                 double strike_price, double max_asset_price,
                                 double interest, double dividend)
              throws Exception {
            super();
            this.european_american = european_american;
            this.call_put = call_put;
            this.long_short = long_short;
            this.strike_price = strike_price;
            this.max_asset_price = max_asset_price;
            this.interest = interest;
            this.dividend = dividend;
         }

         /**
          * Edge values for a vanilla option. European cases discount the strike by exp(-(interest
          * - dividend)*time_value); for strike 100, interest 0.05, dividend 0 and time 1, the long
          * put's lower edge is about 95.12. American cases use the undiscounted strike. rowidx,
          * stock_price and price_root_index are ignored, and any unmatched combination falls to
          * the short American put.
          */
         public double getValueAt(double time_value, int rowidx, boolean maxbound, double[] stock_price, int price_root_index) {
            if (european_american == ExoticOptionsConstants.EUROPEAN && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.LONG) {
               if (maxbound) {
                  return max_asset_price - strike_price * Math.exp(-(interest - dividend) * time_value);
               }
               else {
                  return 0.0;
               }
            }
            else if (european_american == ExoticOptionsConstants.EUROPEAN && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.SHORT) {
               if (maxbound) {
                  return -(max_asset_price - strike_price * Math.exp(-(interest - dividend) * time_value));
               }
               else {
                  return 0.0;
               }
            }
            else if (european_american == ExoticOptionsConstants.EUROPEAN && call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.LONG) {
               if (maxbound) {
                  return 0.0;
               }
               else {
                  return strike_price * Math.exp(-(interest - dividend) * time_value);
               }
            }
            else if (european_american == ExoticOptionsConstants.EUROPEAN && call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.SHORT) {
               if (maxbound) {
                  return 0.0;
               }
               else {
                  return -strike_price * Math.exp(-(interest - dividend) * time_value);
               }
            }
            else if (european_american == ExoticOptionsConstants.AMERICAN && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.LONG) {
               if (maxbound) {
                  return max_asset_price - strike_price;
               }
               else {
                  return 0.0;
               }
            }
            else if (european_american == ExoticOptionsConstants.AMERICAN && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.SHORT) {
               if (maxbound) {
                  return -(max_asset_price - strike_price);
               }
               else {
                  return 0.0;
               }
            }
            else if (european_american == ExoticOptionsConstants.AMERICAN && call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.LONG) {
               if (maxbound) {
                  return 0.0;
               }
               else {
                  return strike_price;
               }
            }
            else { // last case - american put short
               if (maxbound) {
                  return 0.0;
               }
               else {
                  return -strike_price;
               }
            }
         }
      }

      //--
      public class StronglyPathDependentPayoff implements PayoffFunction {
         int call_put;
         int long_short;
         int strike_rate;
         double strike_price;

         public StronglyPathDependentPayoff(int call_put, int long_short, int strike_rate, double strike_price)
              throws Exception {
            this.call_put = call_put;
            this.long_short = long_short;
            this.strike_rate = strike_rate;
            this.strike_price = strike_price;
         }

         /**
          * Strike variants compare the stock price with the path-dependent value path_dep_var[0],
          * which serves as a floating strike. Rate variants compare path_dep_var[0] with the fixed
          * strike_price. Any unmatched combination uses the short rate-put formula.
          */
         public double getValueAt(double time_value, double[] stock_price, double[] path_dep_var, int rowidx) {
            if (strike_rate == ExoticOptionsConstants.STRIKE && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.LONG)
               return Math.max(stock_price[0] - path_dep_var[0], 0.0);
            else if (strike_rate == ExoticOptionsConstants.STRIKE && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.SHORT)
               return -Math.max(stock_price[0] - path_dep_var[0], 0.0);
            else if (strike_rate == ExoticOptionsConstants.STRIKE && call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.LONG)
               return Math.max(path_dep_var[0] - stock_price[0], 0.0);
            else if (strike_rate == ExoticOptionsConstants.STRIKE && call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.SHORT)
               return -Math.max(path_dep_var[0] - stock_price[0], 0.0);
            else if (strike_rate == ExoticOptionsConstants.RATE && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.LONG)
               return Math.max(path_dep_var[0] - strike_price, 0.0);
            else if (strike_rate == ExoticOptionsConstants.RATE && call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.SHORT)
               return -Math.max(path_dep_var[0] - strike_price, 0.0);
            else if (strike_rate == ExoticOptionsConstants.RATE && call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.LONG)
               return Math.max(strike_price - path_dep_var[0], 0.0);
            else { // last case - rate option short
               return -Math.max(strike_price - path_dep_var[0], 0.0);
            }
         }
      }

      //--
      public class SecondOrderBoundaries implements Boundaries {
         public SecondOrderBoundaries()
              throws Exception {
         }

         /**
          * Tells the pricers to use the zero-price discount step and the linear extrapolation at
          * the top edge instead of supplied edge values.
          */
         public int type() {
            return ExoticOptionsConstants.BT_SECOND_ORDER;
         }
      }

      //--
      public class BinaryPayoff implements PayoffFunction {
         int call_put;
         int long_short;
         double strike_price;
         double high_payoff;

         public BinaryPayoff(int call_put, int long_short, double strike_price,
                             double high_payoff)
              throws Exception {
            this.call_put = call_put;
            this.long_short = long_short;
            this.strike_price = strike_price;
            this.high_payoff = high_payoff;
         }

         /**
          * Pays high_payoff or nothing. Both the call test and the put test include the strike
          * itself, so at a price equal to strike_price both pay, and short positions pay the
          * negative amount.
          */
         public double getValueAt(double time_value, double[] stock_price, double[] stock_prices, int rowidx) {
            if (call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.LONG) {
               if (stock_price[0] >= strike_price) {
                  return high_payoff;
               }
               else {
                  return 0.0;
               }
            }
            else if (call_put == ExoticOptionsConstants.CALL && long_short == ExoticOptionsConstants.SHORT) {
               if (stock_price[0] >= strike_price) {
                  return -high_payoff;
               }
               else {
                  return 0.0;
               }
            }
            else if (call_put == ExoticOptionsConstants.PUT && long_short == ExoticOptionsConstants.LONG) {
               if (stock_price[0] <= strike_price) {
                  return high_payoff;
               }
               else {
                  return 0.0;
               }
            }
            else { // last case - put option short
               if (stock_price[0] <= strike_price) {
                  return -high_payoff;
               }
               else {
                  return 0.0;
               }
            }
         }
      }

      /**
       * A <code>Function</code> of one variable that can be differentiated
       * to any order.
       */
      private interface KOrderDiff extends Function, MultidimKOrderDiffF {
         /**
          * Returns the value of the k_order derivative of this <code>KOrderDiff</code>
          * at a given point.
          *
          * @param k_order order of the derivative
          * @param at point
          * @return double value
          */
         double getKOrderDerivative(int k_order, double at)
              throws NotDefinedException;

         /**
          * Computes the k_order derivative of this <code>KOrderDiff</code>.
          *
          * @param k_order of the derivative
          * @return k_order times derivative of this <code>KOrderDiff</code>
          * @throws EvaluationException if computing fails
          */
         Function differentiate(int k_order)
              throws EvaluationException;
      }

      /**
       * A <code>Surface</code> of two variables that can be differentiated
       * to any order.
       */
      private interface KOrderDiffSurface extends Surface, MultidimKOrderDiffF {

         /**
          * Returns the value of this <code>KOrderDiffSurface</code> at a given point.
          *
          * @param x double value
          * @param y double value
          * @return double value
          */
         double getValueAt(double x, double y)
              throws NotDefinedException;

         /**
          * Returns the value of the k_order derivative of this <code>KOrderDiffSurface</code>
          * at a given point.
          *
          * @param k_order order of the derivative
          * @param variable the variable to differentiate by
          * @param x double value
          * @param y double value
          * @return double value
          */
         double getKOrderDerivative(int k_order, int variable, double x, double y)
              throws NotDefinedException;

      }

      /**
       * Holds symbolic function expressions.
       */
      private interface Symbolic {

         /**
          * Transforms this expression into a simplified expression.
          *
          * @throws EvaluationException if it is not possible to simplify
          * this expression
          */
         void simplify()
              throws EvaluationException;

         /**
          * Transforms this expression into its canonical form.
          *
          * @throws EvaluationException if it is not possible to obtain the canonical
          *    form
          */
         void canonicalForm()
              throws EvaluationException;
      }

      /**
       * Decides whether the latest model value, checked against a context graph, fires this
       * trigger.
       */
      private interface TriggerModelI {

         /**
          * Checks the latest value against the given graph.
          *
          * @param graph the context graph
          * @param last_model_value the latest value
          * @return true if this <code>TriggerModelI</code> is triggered by the value
          * @throws EvaluationException if the check fails
          */
         boolean checkLastValue(ContextGraph graph, double last_model_value)
              throws EvaluationException;
      }

      private interface TriggerContext {

         /**
          * Extra value carried alongside the trigger state.
          */
         double getAdditionalInfo();

         /**
          * Returns if it is triggered now.
          *
          * @return the triggering status
          */
         boolean isTriggered();

         /**
          * Trigger state and data packed into one double value.
          */
         double getPackedValue();
      }

      /**
       * Combines read and write access to a price and its scalar value.
       */
      private interface PriceContextRW extends PriceContext, PriceContextW, ScalarContextRW {
      }

      private interface VolatilityContextW extends ScalarContextW {

         /**
          * Writable volatility paired with its index.
          */
         void setVolatility(double vol);

         int getVolatilityIndex();
      }

      private interface VolatilityContext extends ScalarContext {
         /**
          * Read access to a volatility.
          */
         double getVolatility();
      }

      private interface PayoffFunction extends Serializable {

         /**
          * Gets the payoff value at the specified point.
          * @param time_value current time
          * @param stock_price asset price vector
          * @param aux path dependent variable vector
          * @param aux_vals_len number of values
          * @return double payoff value
          */
         double getValueAt(double time_value, double[] stock_price, double[] aux, int aux_vals_len) throws Exception;
      }

      /**
       * Boundary conditions of the finite difference pricing.
       */
      private interface Boundaries extends Serializable {
         int type() throws Exception;
      }

      /**
       * Boundary conditions given by values at the grid edges.
       */
      private interface DirichletBoundaries extends Boundaries {
         /**
          * maxbound selects the upper edge (true) or the lower edge (false) at time time_value.
          * The pricers pass rowidx 0 and price_root_index 1.
          */
         double getValueAt(double time_value, int rowidx, boolean maxbound, double[] stock_price, int price_root_index) throws Exception;
      }

      /**
       * Updates a strongly path dependent variable with a new sample.
       */
      private interface SPDUpdating {
         /**
          * Combines the previous value with one new sample to give the value after new_num
          * samples.
          */
         double updatingFormula(int new_num, double old_val, double new_val);
      }

   }
}
