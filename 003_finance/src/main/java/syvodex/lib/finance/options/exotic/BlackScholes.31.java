/*
 * Prices on a two-dimensional grid by stepping values forward from a payoff sampled at time zero
 * through nSteps time steps, with one coordinate spaced by stsupMax/nstsupBands and the other by
 * ttSupMax/ntsupBands. Two marching schemes share the same layout: an implicit one that sends each
 * interior column to a tridiagonal solver, and an explicit one that applies a three-point stencil.
 * Both periodically rebuild the grid along the second coordinate by linear interpolation at
 * positions supplied by an SPDUpdating callback. After each step, both set the edges according to
 * Boundaries.type(): 0 means values are fetched from a DirichletBoundaries, 1 means linear
 * extrapolation. Callers must set the payoff and boundaries fields before calling either solver.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

public class BlackScholes implements Serializable {

	/**
	 * Holds the solvers; every exception they raise carries a reference to the instance of this
	 * class that ran them.
	 */
	private static class BlackScholesImplementation implements Serializable {

		/**
		 * 	Exception raised by the computations of this class
		 *
		 */
		private static class ExoticOptionsException extends java.lang.Exception{
			/**
			 * Set from BlackScholesImplementation.this at every throw site in the solvers, so the
			 * exception records which implementation failed.
			 */
			private final BlackScholesImplementation implementation; 
				
			public ExoticOptionsException(BlackScholesImplementation implementation){
				super();
				this.implementation = implementation;
			}

			public ExoticOptionsException(BlackScholesImplementation implementation, String message){
				super(message);
				this.implementation = implementation;
			}
			
		}



		/**
		 * Both solvers cast the boundaries field to this type whenever type() returns 0. They
		 * always pass index 0 and n equal to 2, and request the lower edge with barrierRegion
		 * false and the upper edge with true.
		 */
		private interface DirichletBoundaries extends Boundaries{
			public double getValueAt(double t, int index, boolean barrierRegion, 
					double[] ttStar, int n) throws Exception;
		}

		/**
		 * Gives the position along the second grid coordinate to interpolate from
		 */
		private interface SPDUpdating {
			/**
			 * Called once per interpolation pass for every grid node, with a step count, the
			 * node's second coordinate j*dttSup and its first coordinate i*dstsup. The result is
			 * divided by dttSup and rounded to pick the grid index to read from.
			 */
			public double updatingFormula(int step, double ttStar, double s);
		}



		/**
		 * Finite-difference solvers on a two-dimensional grid
		 */
		private class FiniteDifference {


			/**
			 * Sampled at time zero to build the initial grid. The explicit solver also samples it
			 * at k*dt on each step when exercise before T is allowed.
			 */
			PayoffFunction payoff;
			Boundaries boundaries;

			/**
			 * Returns the grid after nSteps implicit steps, indexed [first coordinate][second
			 * coordinate]. Calls to the boundary, payoff and solver code are wrapped in
			 * ExoticOptionsException. Any other exception outside those blocks is printed and
			 * gives a null result.
			 */
			private double[][] implicitFD_SPD(SPDUpdating spdu, double t, double newDrift, double newVolatility, double stsupMax, double ttSupMax, int nSteps, int nstsupBands, int ntsupBands, double omega, boolean allowExerciseBeforeT, int nFreqDiscr, boolean notNegative) throws ExoticOptionsException{
				double dt;
				double dstsup;
				double dttSup;

				int i,j,k;

				double[][] u1;
				double[][] u2;
				double[] a,b,c,r;
				double[] solution;

				double sigma2, relaxation;

				int newIterations, oldIterations;
				int direction;

				int nFreqReps;
				double[] elements;
				double[] ttstars;

				try{
					// With stsupMax 200 and nstsupBands 100, dstsup is 2 and the nodes sit at 0,
					// 2, …, 198, so the top node lies one step below stsupMax. If nSteps is 0, dt
					// is not finite, but the time loop never runs.
					dt = t/nSteps;
					dstsup = (double)stsupMax/nstsupBands;
					dttSup = (double)ttSupMax/ntsupBands;

					// u1 holds the previous step, possibly re-interpolated, and feeds the
					// right-hand sides. u2 receives the new step. The two are synchronised again
					// at the end of each step.
					u1 = new double[nstsupBands][ntsupBands];
					u2 = new double[nstsupBands][ntsupBands];

					solution = new double[nstsupBands];

					elements = new double[1];
					ttstars = new double[1];

					try{
						for(i=0;i<=nstsupBands-1;++i){
							for(j=0;j<=ntsupBands-1;++j){

								//Compute values of the payoff (Corresponding to time = 0) 
								elements[0] = i*dstsup;
								ttstars[0] = j*dttSup;
								u2[i][j] = payoff.getValueAt(0,elements, ttstars, 1);
								u1[i][j] = u2[i][j];

							} //End j cycle
						} //End i cycle
					} catch (Exception anyException) {
						throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: "+anyException.toString());
					}

					// Only nodes 1 to nstsupBands-2 are unknowns, so entry i-1 belongs to node i.
					// The edge updates read index nstsupBands-3, so each dimension needs at least
					// three bands.
					a = new double[nstsupBands-2];//Here the matrix A has dimension m-2
					b = new double[nstsupBands-2];
					c = new double[nstsupBands-2];

					r = new double[nstsupBands-2]; //Right-hand side of the tridiagonal system

					sigma2 = newVolatility*newVolatility;
					relaxation = 1.0;
					direction = 1;
					// Counts the interpolation passes still to come. An integer division by zero
					// here, when nFreqDiscr is 0, reaches the outer handler and makes the method
					// return null.
					nFreqReps = nSteps/nFreqDiscr;

					for(i=1;i<=nstsupBands-2;++i){
						// a multiplies the left neighbour, b the node itself and c the right
						// neighbour. Drift and variance terms grow with the node number i rather
						// than with i*dstsup.
						a[i-1] = 0.5*newDrift*i*dt - 0.5*sigma2*i*i*dt;
						b[i-1] = 1.0 + sigma2*i*i*dt + newDrift*dt;
						c[i-1] = -0.5*newDrift*i*dt - 0.5*sigma2*i*i*dt;
					}

					//Boundary type 1 (Neumann): fold the extrapolated edges into the matrix
					if (boundaries.type() == 1){
						// Substitutes u0 = 2u1 - u2 into the first row: a0*u0 + b0*u1 + c0*u2
						// becomes (b0+2a0)*u1 + (c0-a0)*u2. The last row is treated the same way,
						// using u_last = 2u_{n-2} - u_{n-3}. This lets the system be solved
						// without the edge values.
						b[0] += 2.0*a[0];
						c[0] -= a[0];
						a[nstsupBands-3] -= c[nstsupBands-3];
						b[nstsupBands-3] += 2.0*c[nstsupBands-3];
					}

					oldIterations = 0;

					//Compute everything from here
					for(k=1;k<=nSteps;++k){

						// Runs on steps 1, 1+nFreqDiscr, 1+2·nFreqDiscr, and so on. When
						// nFreqDiscr is 1, k % 1 is always 0, so this block never runs.
						if ((k % nFreqDiscr) == 1){

							//Interpolate the grid along the second coordinate using the updating formula
							for(j=0;j<=ntsupBands-1;++j){
								for(i=0;i<=nstsupBands-1;++i){

									int indexd; 
									double value;
									double ttstr;

									ttstr = j*dttSup;

									// The count passed in falls by one per pass. With nSteps 100
									// and nFreqDiscr 10, the calls at k = 1, 11, …, 91 receive 10,
									// 9, …, 1.
									value = spdu.updatingFormula(nFreqReps, ttstr, i*dstsup );
									// With dttSup 0.1 and value 0.537, indexd is round(5.37) = 5
									// and the fraction is 0.37, which blends 0.63·u2[i][5] with
									// 0.37·u2[i][6]. With 0.562, indexd is 6 and the fraction
									// -0.38 is clamped to 0, so u2[i][6] is used alone.
									indexd = (int)Math.round(value/dttSup);
									value = (value - indexd*dttSup)/dttSup;
									if ((value < 0)){
										value = 0;
									}
									if ((value > 1)){
										value = 1;
									}

									// Keeps indexd+1 inside the grid. Positions past either end
									// take the last or first grid value unchanged.
									if (indexd>ntsupBands-2){
										indexd = ntsupBands-2;
										value = 1;
									}
									if (indexd<0){
										indexd = 0;
										value = 0;
									}

									//linear interpolation between neighbouring grid points
									u1[i][j] = (1.-value)*u2[i][indexd] + value*u2[i][indexd+1];
								}
							}
							nFreqReps--;
						} // End interpolation

						try{
							for(j=1;j<=ntsupBands-2;++j){

								for(i=1;i<=nstsupBands-2;++i){
									r[i-1] = u1[i][j];
								}

								//Boundary type 0 (Dirichlet): move the known edge values to the right-hand side
								if (boundaries.type() == 0) {
									elements[0] = j*dttSup;
									double lowerValue = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
									// Dirichlet edge values are known, so their contributions
									// a[0]·lower and c[last]·upper move to the right-hand side. A
									// ClassCastException here is caught by the generic handler and
									// gets the generic message.
									r[0] -= a[0]*lowerValue;
									double upperValue = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);
									r[nstsupBands-3] -= c[nstsupBands-3]*upperValue;
								} else if (boundaries.type() == 1) {
									//Neumann edges are already part of the matrix
								}

								// Seeds the solver with the whole column from the previous result,
								// edges included, and passes only the interior count
								// nstsupBands-2. The edges copied back afterwards are overwritten
								// by the boundary step.
								for(i=0;i<=nstsupBands-1;++i){
									solution[i] = u2[i][j];
								}

								if (allowExerciseBeforeT){
									newIterations = tridagSOR(a, b, c, r, solution, nstsupBands-2, omega, relaxation, dstsup, k*dt, 10000, j*dttSup);

									//Adjust the relaxation factor while the iteration count keeps falling
									if (k == 1 && j == 1){
										relaxation += 0.05;
									} else if (direction == 1){
										if (oldIterations > newIterations){
											relaxation += 0.05;
										} else {
											direction = 0;
											relaxation -= 0.05;
										}
									}
									oldIterations = newIterations;
								} else {
									tridag(a, b, c, r, solution, nstsupBands-2);
								}

								for(i=0;i<=nstsupBands-1;++i){
									u2[i][j] = solution[i];
								}
							}
						} catch (Exception anyException) {
							throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: "+anyException.toString());
						}

						//Now there is some care to use in giving boundary conditions
						try {
							// Sets the edge rows over every column, then the edge columns over
							// every row. The column pass overwrites the corners, and the corner
							// block below sets them again.
							if (!notNegative){
								for(j=0;j<=ntsupBands-1;++j){

									elements[0] = j*dttSup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[0][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[nstsupBands-1][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[0][j] = 2*u2[1][j] - u2[2][j];
										u2[nstsupBands-1][j] = 2*u2[nstsupBands-2][j]- u2[nstsupBands-3][j];

									}
								}

								for(i=0;i<=nstsupBands-1;++i){

									elements[0] = i*dstsup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[i][0] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[i][ntsupBands-1] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[i][0] = 2*u2[i][1] - u2[i][2];
										u2[i][ntsupBands-1] = 2*u2[i][ntsupBands-2]- u2[i][ntsupBands-3];

									}
								}
							} else {
								// In the Neumann case, the upper edges extrapolate diagonally from
								// cells one and two steps inward on both coordinates and floor the
								// result at 0: inputs 5 and 3 give 7, and inputs 1 and 4 give 0.
								// The loops start at 2 because of the j-2 and i-2 reads, so cells
								// such as [0][1] are not reassigned here.
								for(j=2;j<=ntsupBands-1;++j){

									elements[0] = j*dttSup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[0][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[nstsupBands-1][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[0][j] = 2*u2[1][j] - u2[2][j];
										u2[nstsupBands-1][j] = Math.max(2*u2[nstsupBands-2][j-1]- u2[nstsupBands-3][j-2], 0.0);

									}
								}

								for(i=2;i<=nstsupBands-2;++i){

									elements[0] = i*dstsup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[i][0] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[i][ntsupBands-1] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[i][0] = 2*u2[i][1] - u2[i][2];
										u2[i][ntsupBands-1] = Math.max(2*u2[i-1][ntsupBands-2]- u2[i-2][ntsupBands-3], 0.0);

									}
								}
							}

							//Now set corners
							if (!notNegative){
								// Extrapolates along the first coordinate from the already updated
								// edge columns. The notNegative variant uses the diagonal and
								// floors at 0.
								u2[0][0] = 2*u2[1][0] - u2[2][0];
								u2[nstsupBands-1][0] = 2*u2[nstsupBands-2][0] - u2[nstsupBands-3][0];
								u2[0][ntsupBands-1] = 2*u2[1][ntsupBands-1] - u2[2][ntsupBands-1];
								u2[nstsupBands-1][ntsupBands-1] = 2*u2[nstsupBands-2][ntsupBands-1] - u2[nstsupBands-3][ntsupBands-1];
							} else {
								u2[0][0] = Math.max(2*u2[1][1] - u2[2][2], 0.0);
								u2[nstsupBands-1][0] = Math.max(2*u2[nstsupBands-2][1] - u2[nstsupBands-3][2], 0.0);
								u2[0][ntsupBands-1] = Math.max(2*u2[1][ntsupBands-2] - u2[2][ntsupBands-3], 0.0);
								u2[nstsupBands-1][ntsupBands-1] = Math.max(2*u2[nstsupBands-2][ntsupBands-2] - u2[nstsupBands-3][ntsupBands-3], 0.0);
							}
						} catch (ClassCastException anyException) {
							// type() reported 0 while the boundaries object does not implement
							// DirichletBoundaries.
							throw new ExoticOptionsException(BlackScholesImplementation.this, "Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
						} catch (Exception anyException) {
							throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: "+anyException.toString());
						}


						// The next step and the next interpolation read u1, so this copy must
						// finish the step.
						for(i=0;i<=nstsupBands-1;++i){
							for(j=0;j<=ntsupBands-1;++j){
								u1[i][j] =  u2[i][j];
							}
						}
					}

					// With no steps, u1 holds the payoff grid, which equals u2.
					if (nSteps != 0) {
						return u2;
					} else {
						return u1;
					}

				} catch (ExoticOptionsException eope){
					throw eope;
				} catch (Exception anyException) {
					anyException.printStackTrace();
					return null;
				}
			}


			/**
			 * Same grid, interpolation and boundary handling as the implicit solver. Each new
			 * interior value comes directly from its three neighbours along the first coordinate
			 * in u1, so the order of the loops does not matter. It returns null on the same
			 * unwrapped failures.
			 */
			private double[][] explicitFD_SPD(SPDUpdating spdu, double t, double newDrift, double newVolatility, double stsupMax, double ttSupMax, int nSteps, int nstsupBands, int ntsupBands, boolean allowExerciseBeforeT, int nFreqDiscr, boolean notNegative) throws ExoticOptionsException{
				double dt;
				double dstsup;
				double dttSup;

				int i,j,k;

				double[][] u1;
				double[][] u2;
				double[] a,b,c;

				int nFreqReps;
				double[] elements;
				double[] ttstars;

				try{
					dt = t/nSteps;
					dstsup = (double)stsupMax/nstsupBands;
					dttSup = (double)ttSupMax/ntsupBands;

					u1 = new double[nstsupBands][ntsupBands];
					u2 = new double[nstsupBands][ntsupBands];

					a = new double[nstsupBands];
					b = new double[nstsupBands];
					c = new double[nstsupBands];

					elements = new double[1];
					ttstars = new double[1];

					nFreqReps = nSteps/nFreqDiscr;

					try{
						for (i=0;i<=nstsupBands-1;++i){
							double volTerm = newVolatility*newVolatility*i*i;

							// Each coefficient is divided by 1+r·dt, so the drift term discounts
							// the whole stencil. At node 0, a and c are 0.
							a[i] = (-0.5*newDrift*i*dt + 0.5*newVolatility*newVolatility*i*i*dt)/(1.0+newDrift*dt);
							b[i] = (1.0 - newVolatility*newVolatility*i*i*dt)/(1.0+newDrift*dt);
							c[i] = (0.5*newDrift*i*dt + 0.5*newVolatility*newVolatility*i*i*dt)/(1.0+newDrift*dt);			

							for(j=0;j<=ntsupBands-1;++j){

								//Compute values of the payoff (Corresponding to time = 0) 
								elements[0] = i*dstsup;
								ttstars[0] = j*dttSup;
								u2[i][j] = payoff.getValueAt(0,elements, ttstars, 1);
								u1[i][j] = u2[i][j];

							} //End j cycle
						} //End i cycle
					} catch (Exception anyException) {
						throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: "+anyException.toString());
					}

					//Compute everything from here
					for(k=1;k<=nSteps;++k){

						if ((k % nFreqDiscr) == 1) {

							//Interpolate the grid along the second coordinate using the updating formula
							for(j=0;j<=ntsupBands-1;++j){
								for(i=0;i<=nstsupBands-1;++i){

									int indexd; 
									double value;
									double ttstr;

									ttstr = j*dttSup;

									// Here the count is recomputed rather than decremented. With
									// nSteps 100 and nFreqDiscr 10, k = 1, 11, …, 91 pass 11, 10,
									// …, 2, because k/nFreqDiscr is 0 at k=1.
									value = spdu.updatingFormula(nFreqReps-k/nFreqDiscr+1, ttstr, i*dstsup );
									indexd = (int)Math.round(value/dttSup);
									value = (value - indexd*dttSup)/dttSup;
									if ((value < 0)){
										value = 0;
									}
									if ((value > 1)){
										value = 1;
									}

									if (indexd>ntsupBands-2){
										indexd = ntsupBands-2;
										value = 1;
									}
									if (indexd<0){
										indexd = 0;
										value = 0;
									}

									//linear interpolation between neighbouring grid points
									u1[i][j] = (1.-value)*u2[i][indexd] + value*u2[i][indexd+1];
								}
							}

						} // End interpolation


						try{
							for(i=1;i<=nstsupBands-2;++i){
								for(j=1;j<=ntsupBands-2;++j){

									u2[i][j] = c[i]*u1[i+1][j] + b[i]*u1[i][j] + a[i]*u1[i-1][j];

									// When early exercise is allowed, the stencil value is
									// combined through asymmetricMax with the payoff at the
									// current time k*dt, node by node.
									if (allowExerciseBeforeT){
										elements[0] = i*dstsup;
										ttstars[0] = j*dttSup;
										u2[i][j] = asymmetricMax(u2[i][j], payoff.getValueAt(k*dt, elements, ttstars, 1));
									}
								}
							}
						} catch (Exception anyException) {
							throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: "+anyException.toString());
						}

						//Now there is some care to use in adopting various boundary conditions
						try {
							if (!notNegative){
								for(j=0;j<=ntsupBands-1;++j){

									elements[0] = j*dttSup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[0][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[nstsupBands-1][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[0][j] = 2*u2[1][j] - u2[2][j];
										u2[nstsupBands-1][j] = 2*u2[nstsupBands-2][j]- u2[nstsupBands-3][j];

									}
								}

								for(i=0;i<=nstsupBands-1;++i){

									elements[0] = i*dstsup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[i][0] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[i][ntsupBands-1] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[i][0] = 2*u2[i][1] - u2[i][2];
										u2[i][ntsupBands-1] = 2*u2[i][ntsupBands-2]- u2[i][ntsupBands-3];

									}
								}
							} else {
								for(j=2;j<=ntsupBands-1;++j){

									elements[0] = j*dttSup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[0][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[nstsupBands-1][j] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[0][j] = 2*u2[1][j] - u2[2][j];
										u2[nstsupBands-1][j] = Math.max(2*u2[nstsupBands-2][j-1]- u2[nstsupBands-3][j-2], 0.0);

									}
								}

								for(i=2;i<=nstsupBands-2;++i){

									elements[0] = i*dstsup;

									//Dirichlet (0) or von Neumann (1) BC?
									if (boundaries.type() == 0) {

										u2[i][0] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, false, elements, 2);
										u2[i][ntsupBands-1] = ((DirichletBoundaries) boundaries).getValueAt(k*dt,0, true, elements, 2);

									} else if (boundaries.type() == 1){

										u2[i][0] = 2*u2[i][1] - u2[i][2];
										u2[i][ntsupBands-1] = Math.max(2*u2[i-1][ntsupBands-2]- u2[i-2][ntsupBands-3], 0.0);

									}
								}
							}

							//Now set corners
							if (!notNegative){
								u2[0][0] = 2*u2[1][0] - u2[2][0];
								u2[nstsupBands-1][0] = 2*u2[nstsupBands-2][0] - u2[nstsupBands-3][0];
								u2[0][ntsupBands-1] = 2*u2[1][ntsupBands-1] - u2[2][ntsupBands-1];
								u2[nstsupBands-1][ntsupBands-1] = 2*u2[nstsupBands-2][ntsupBands-1] - u2[nstsupBands-3][ntsupBands-1];
							} else {
								u2[0][0] = Math.max(2*u2[1][1] - u2[2][2], 0.0);
								u2[nstsupBands-1][0] = Math.max(2*u2[nstsupBands-2][1] - u2[nstsupBands-3][2], 0.0);
								u2[0][ntsupBands-1] = Math.max(2*u2[1][ntsupBands-2] - u2[2][ntsupBands-3], 0.0);
								u2[nstsupBands-1][ntsupBands-1] = Math.max(2*u2[nstsupBands-2][ntsupBands-2] - u2[nstsupBands-3][ntsupBands-3], 0.0);
							}

						} catch (ClassCastException anyException) {
							throw new ExoticOptionsException(BlackScholesImplementation.this, "Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
						} catch (Exception anyException) {
							throw new ExoticOptionsException(BlackScholesImplementation.this, "Exception caught while computing results: "+anyException.toString());
						}


						for(i=0;i<=nstsupBands-1;++i){
							for(j=0;j<=ntsupBands-1;++j){
								u1[i][j] =  u2[i][j];
							}
						}

					}

					if (nSteps != 0){
						return u2;
					} else {
						return u1;
					}


				} catch (ExoticOptionsException eope){
					throw eope;
				} catch (Exception anyException) {
					anyException.printStackTrace();
					return null;
				}
			}



		}


	}

}
