/*
 * Prices options by finite differences on uniform grids inside the nested FiniteDifference class,
 * which reads its payoff and its boundary rule from two fields that must be set before either
 * solver runs. The two-variable solver runs a Crank–Nicolson-style scheme along the first
 * variable, solving one tridiagonal system per second-variable column with tridag or tridagSOR.
 * Once every inherence steps it remaps the second variable through an SPDUpdating formula. The
 * multi-asset solver runs an explicit scheme over a flattened grid of Rx^dim points, addressed
 * through getEncoded and setEncoded. Failures surface as an ExoticOptionsException, or as a
 * printed stack trace followed by null or zero.
 */
package syvodex.lib.finance.options.exotic;

import java.io.Serializable;

/**
 * The implementation is a private nested class, so none of its solvers can be reached from outside
 * this class.
 */
public class BlackScholes implements Serializable {

   private static class BlackScholesImplementation implements Serializable {

      /**
       * Checked exception that keeps the BlackScholesImplementation that raised it; the solvers
       * always pass BlackScholesImplementation.this as owner.
       */
      private static class ExoticOptionsException extends Exception {

         private final BlackScholesImplementation owner;

         public ExoticOptionsException(BlackScholesImplementation owner) {
            this.owner = owner;
         }

         public ExoticOptionsException(BlackScholesImplementation owner, String message) {
            super(message);
            this.owner = owner;
         }
      }

      /**
       * Boundary rule used when boundaries.type() is 0: getValueAt gives the fixed value at time t
       * on the lower (upper false) or upper face of axis dimension, at the coordinates in x.
       */
      private interface DirichletBoundaries extends Boundaries {
         double getValueAt (double t, int dimension, boolean upper, double[] x, int dim) throws Exception;
      }

      /**
       * Gives the new position of the second grid variable v for a step counter and first-variable
       * value s; cranckNicholsonFD_SPD interpolates the grid at these positions.
       */
      private interface SPDUpdating {
         double updatingFormula (int step, double v, double s);
      }

      /**
       * Inner class, so it needs an enclosing BlackScholesImplementation, which its exceptions
       * record as owner.
       */
      private class FiniteDifference {
         /**
          * Must be set before either solver runs; it is read at time zero for every grid point
          * and, in the multi-asset solver, again for early exercise.
          */
         PayoffFunction payoff;
         /**
          * type() 0 is Dirichlet and needs a DirichletBoundaries instance; type 1 is Neumann,
          * applied by linear extrapolation.
          */
         Boundaries boundaries;

         /**
          * Returns the M by O grid after N steps, where cell [i][j] stands for first variable i·DX
          * and second variable j·DV. M and O must be at least 3, because edges and corners read
          * indices 2 and M-3 or O-3.
          */
         private double[][] cranckNicholsonFD_SPD(
                 SPDUpdating spd,
                 double maturity, double drift, double sig, double Xmax, double i_max, int N, int M, int O,
                 double OverRx, boolean USE_SOR, int inherence, boolean bottom_assymmetric)
                 throws ExoticOptionsException {

            try {
               // With N equal to 0, DT is not finite, but the time loop never runs and the payoff
               // grid is returned.
               double DT = maturity / N;
               double DX = Xmax / M;
               double DV = i_max / O;

               // nextStep holds the values the current step starts from; toBeNextStep receives the
               // new values and is copied into nextStep at the end of each step.
               double[][] nextStep = new double[M][O];
               double[][] toBeNextStep = new double[M][O];
               // Spans the whole column, so d_j[0] and d_j[M-1] keep their edge values; the
               // tridiagonal solvers write only entries 1 to M-2.
               double[] d_j = new double[M];    // solution of the tridiagonal system

               // One-element coordinate buffers, reused for every payoff and boundary call.
               double[] x = new double [1];
               double[] v = new double [1];

               try {

                  // payoff at time zero
                  for (int i = 0; i <= M - 1; i++) {
                     for (int j = 0; j <= O - 1; j++) {
                        x[0] = i * DX;
                        v[0] = j * DV;

                        // Both buffers start from the payoff, so the first remap reads the payoff
                        // from toBeNextStep.
                        toBeNextStep[i][j] = nextStep[i][j] = payoff.getValueAt (0.0, x, v, 1);
                     }
                  }

               }

               catch (Exception o) {

                  // Wrapped here so the outer handler rethrows it instead of printing it and
                  // returning null.
                  throw new ExoticOptionsException (BlackScholesImplementation.this, "Exception caught while computing results: " + o.toString());

               }

               // The system covers only the interior rows 1 to M-2; row i is stored at index i-1.
               double[] diag = new double[M - 2];
               double[] superdiag = new double[M - 2];
               double[] subdiag = new double[M - 2];

               // right hand side of the tridiagonal system
               double[] d = new double [M - 2];
               // Adaptive relaxation factor, passed to tridagSOR together with the caller's fixed
               // OverRx.
               double overRx = 1.0;
               boolean initial = true;
               // Step counter handed to the SPD formula; it counts down once per remap. With
               // inherence of 0 this division throws, and the outer handler returns null.
               int outher_counter = N / inherence;

               double sig2 = sig * sig;

               // These are the implicit-side coefficients. The right-hand side below uses their
               // complements: -superdiag for row i+1, 2-diag for row i and -subdiag for row i-1.
               for (int i = 1; i <= (M - 2); i++) {

                  subdiag[i - 1] = 0.25f * DT * (drift * i - sig2 * i * i);
                  superdiag[i - 1] = -0.25f * DT * (drift * i + sig2 * i * i);
                  diag[i - 1] = 1f + 0.5f * DT * (drift + sig2 * i * i);
               }

               // boundary type 0 is Dirichlet, 1 is Neumann
               if (boundaries.type() == 1) {
                  // Substitutes u0 = 2u1 - u2 into the first row, giving diag + 2·sub and super −
                  // sub, and mirrors this in the last row, so the Neumann edges never enter the
                  // right-hand side.
                  diag [0] += 2 * subdiag [0];
                  superdiag [0] -= subdiag [0];
                  subdiag [M - 3] -= superdiag [M - 3];
                  diag [M - 3] += 2 * superdiag [M - 3];
               }

               // Iteration count of the previous SOR solve, which is compared with the current
               // count to tune overRx.
               int iterator = 0; // SOR iterations of the previous solve

               for (int k = 1; k <= N; k++) {
                  // The remap runs at k = 1, 1+inherence, 1+2·inherence and so on. With inherence
                  // 1 the remainder is always 0, so it never runs. The if governs the whole nested
                  // loop.
                  if (k % inherence == 1)

                     // interpolate the grid along the second variable after its update
                     for (int j = 0; j <= O - 1; j++)

                        for (int i = 0; i <= M - 1; i++) {

                           double updated = spd.updatingFormula(outher_counter, j * DV, i * DX);
                           // Rounds to the nearest node. Example: updated = 2.3·DV gives index 2
                           // and correction 0.3, so the cell becomes 0.7·column 2 + 0.3·column 3.
                           // updated = 2.7·DV rounds to 3 with correction −0.3, which is clamped
                           // to 0, so only column 3 is used.
                           int beforeIndex = (int) Math.round(updated / DV);

                           double correction = (updated - beforeIndex * DV) / DV;
                           if (correction < 0.0) correction = 0.0;
                           if (correction > 1.0) correction = 1.0;
                           // Beyond the top, the cell takes column O-1 exactly; below zero, it
                           // takes column 0. This keeps beforeIndex+1 inside the grid.
                           if (beforeIndex > O - 2) {
                              beforeIndex = O - 2;
                              correction = 1.0;
                           }
                           if (beforeIndex < 0) {
                              beforeIndex = 0;
                              correction = 0.0;
                           }
                           nextStep[i][j] = (1 - correction) * toBeNextStep[i][beforeIndex] + correction * toBeNextStep[i][beforeIndex + 1];
                        }

                  // Happens after the remap, so each remap sees the counter value for its own
                  // block of steps.
                  if (k % inherence == 1) outher_counter--;

                  // Only interior columns are solved; columns 0 and O-1 are set by the edge code
                  // further down.
                  for (int j = 1; j <= (O - 2); j++) {

                     for (int i = 1; i <= M - 2; i++) {

                        // Explicit half of the scheme, taken from the values at the start of the
                        // step.
                        d[i - 1] = 0.25 * DT * (drift * i + sig2 * i * i) * nextStep[i + 1][j]
                                + (1.0 - 0.5 * DT * (drift + sig2 * i * i)) * nextStep[i][j]
                                - 0.25 * DT * (drift * i - sig2 * i * i) * nextStep[i - 1][j];
                     }

                     if (boundaries.type() == 0) {
                        x[0] = j * DV;
                        // Both first-variable edges use dimension 0 with x holding j·DV. Their
                        // known values move to the right-hand side through the coupling
                        // coefficients subdiag[0] and superdiag[M-3].
                        double dirichlet_side = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, false, x, 2);
                        d[0] -= subdiag[0] * dirichlet_side;
                        double dirichlet_upper = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, true, x, 2);
                        d[M - 3] -= superdiag[M - 3] * dirichlet_upper;
                     } else if (boundaries.type() == 1) {
                        // Neumann conditions are already part of the matrix
                     }

                     // Seeds the solve with the previous result for this column, which the
                     // iterative solver can start from.
                     for (int i = 0; i <= M - 1; i++) d_j[i] = toBeNextStep[i][j];

                     if (USE_SOR) {
                        // Besides the system, it receives the grid spacing, the time, the column's
                        // v value and an iteration limit of 10000, and returns the iterations it
                        // used.
                        int iterations = tridagSOR(subdiag, diag, superdiag, d, d_j, M - 2, OverRx, overRx, DX, k * DT, 10000, j * DV);

                        // raise the relaxation factor while the iteration count keeps falling
                        if ((k == 1) && (j == 1)) {
                           // Raises overRx by 0.05 while the count keeps falling, then steps back
                           // once and freezes it. Example: counts 40, 35, 38 give 1.05, 1.10 and
                           // then 1.05 again.
                           overRx = overRx + .05;
                        } else if (initial) {
                           if (iterator > iterations) {
                              overRx = overRx + .05;
                           } else {
                              initial = false;
                              overRx = overRx - .05;
                           }
                        }
                        iterator = iterations;
                     } else
                        tridag(subdiag, diag, superdiag, d, d_j, M - 2);


                     // The whole column is copied back, so the edge rows carry the values seeded
                     // above until the boundary code replaces them.
                     for (int i = 0; i <= M - 1; i++)    toBeNextStep[i][j] = d_j[i];
                  }

                  try {
                     // Edges are filled after all columns are solved, because the Neumann
                     // extrapolation reads the freshly solved interior.
                     if (!bottom_assymmetric) {
                        for (int i = 0; i <= O - 1; i++) {
                           x[0] = i * DV;

                           if (boundaries.type() == 0) {
                              toBeNextStep[0][i] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, false, x, 2);
                              toBeNextStep[M - 1][i] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, true, x, 2);
                           } else if (boundaries.type() == 1) {
                              // Linear extrapolation from the two nearest interior rows; the same
                              // pattern is used on every Neumann edge.
                              toBeNextStep[0][i] = 2f * toBeNextStep[1][i] - toBeNextStep[2][i];      // lower edge
                              toBeNextStep[M - 1][i] = 2f * toBeNextStep[M - 2][i] - toBeNextStep[M - 3][i];      // upper edge
                           }
                        }
                        for (int i = 0; i <= M - 1; i++) {
                           x[0] = i * DX;

                           if (boundaries.type() == 0) {
                              toBeNextStep[i][0] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, false, x, 2);
                              toBeNextStep[i][O - 1] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, true, x, 2);
                           } else if (boundaries.type() == 1) {
                              toBeNextStep[i][0] = 2f * toBeNextStep[i][1] - toBeNextStep[i][2];
                              toBeNextStep[i][O - 1] = 2f * toBeNextStep[i][O - 2] - toBeNextStep[i][O - 3];
                           }
                        }
                     } else {
                        // Starts at index 2 because the diagonal extrapolation reads i-2. Cells at
                        // index 1 on these edges keep whatever the solve or the previous step left
                        // in them.
                        for (int i = 2; i <= O - 1; i++) {
                           x[0] = i * DV;

                           if (boundaries.type() == 0) {
                              toBeNextStep[0][i] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, false, x, 2);
                              toBeNextStep[M - 1][i] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, true, x, 2);
                           } else if (boundaries.type() == 1) {
                              toBeNextStep[0][i] = 2f * toBeNextStep[1][i] - toBeNextStep[2][i];      // lower edge
                              // Extrapolates along the diagonal instead of the column and floors
                              // the result at zero.
                              toBeNextStep[M - 1][i] = (2 * toBeNextStep[M - 2][i - 1] - toBeNextStep[M - 3][i - 2]);      // upper edge, extrapolated diagonally
                              if (toBeNextStep[M - 1][i] < 0.0) toBeNextStep[M - 1][i] = 0.0;
                           }
                        }
                        for (int i = 2; i <= M - 2; i++) {
                           x[0] = i * DX;

                           if (boundaries.type() == 0) {
                              toBeNextStep[i][0] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, false, x, 2);
                              toBeNextStep[i][O - 1] = ((DirichletBoundaries) boundaries).getValueAt (k * DT, 0, true, x, 2);
                           } else if (boundaries.type() == 1) {
                              toBeNextStep[i][0] = 2f * toBeNextStep[i][1] - toBeNextStep[i][2];
                              toBeNextStep[i][O - 1] = (2 * toBeNextStep[i - 1][O - 2] - toBeNextStep[i - 2][O - 3]);      // upper edge, extrapolated diagonally
                              if (toBeNextStep[i][O - 1] < 0.0) toBeNextStep[i][O - 1] = 0.0;
                           }
                        }
                     }

                     // Corners come last because they extrapolate from edge cells set just above;
                     // they overwrite whatever the edge loops wrote there.
                     if (!bottom_assymmetric) {

                        toBeNextStep[0][0] = 2f * (toBeNextStep[1][0]) - toBeNextStep[2][0];
                        toBeNextStep[M - 1][0] = 2f * (toBeNextStep[M - 2][0]) - toBeNextStep[M - 3][0];

                        toBeNextStep[0][O - 1] = 2f * (toBeNextStep[1][O - 1]) - toBeNextStep[2][O - 1];
                        toBeNextStep[M - 1][O - 1] = 2f * (toBeNextStep[M - 2][O - 1]) - toBeNextStep[M - 3][O - 1];

                     } else {
                        // Corners extrapolate along the diagonal toward the grid interior and are
                        // floored at zero.
                        toBeNextStep[0][0] = (2f * toBeNextStep[1][1] - toBeNextStep[2][2]);  //  asymmetric grid
                        if (toBeNextStep[0][0] < 0.0) toBeNextStep[0][0] = 0.0;
                        toBeNextStep[M - 1][0] = (2f * toBeNextStep[M - 2][1] - toBeNextStep[M - 3][2]);
                        if (toBeNextStep[M - 1][0] < 0.0) toBeNextStep[M - 1][0] = 0.0;

                        toBeNextStep[0][O - 1] = (2f * toBeNextStep[1][O - 2] - toBeNextStep[2][O - 3]);  //  asymmetric grid
                        if (toBeNextStep[0][O - 1] < 0.0) toBeNextStep[0][O - 1] = 0.0;
                        toBeNextStep[M - 1][O - 1] = (2f * toBeNextStep[M - 2][O - 2] - toBeNextStep[M - 3][O - 3]);
                        if (toBeNextStep[M - 1][O - 1] < 0.0) toBeNextStep[M - 1][O - 1] = 0.0;

                     }
                  }

                  catch (ClassCastException e) {
                     // Only the casts inside this try are caught here; a failing cast in the
                     // column solve above reaches the outer handler, which returns null.
                     throw new ExoticOptionsException (BlackScholesImplementation.this, "Boundary type is BT_DIRICHLET but class does not extend DirichletBoundaries");
                  }
                  catch (Exception o) {
                     throw new ExoticOptionsException (BlackScholesImplementation.this, "Exception caught while computing results: " + o.toString());
                  }

                  // Element-wise copy, so the two buffers never share rows.
                  for (int i = 0; i <= M - 1; i++) for (int jn = 0; jn <= O - 1; jn++) nextStep[i][jn] = toBeNextStep[i][jn];
               }
               // After at least one step both buffers are equal, so either one holds the result.
               if (N != 0) return toBeNextStep;
               else return nextStep;
            } catch (ExoticOptionsException ell) {
               // Caught before the generic handler so that ExoticOptionsException reaches the
               // caller instead of being printed.
               throw ell;

            } catch (Exception o) {
               // Any other failure, such as an index out of range for a grid that is too small,
               // prints a stack trace and yields null.
               o.printStackTrace();
               return null;
            }
         }

         /**
          * Index 0 varies fastest: fin is the sum of index[i]·size^i. Example: dim 2, size 10 and
          * index {3,4} give 3 + 40 = 43.
          */
         double getEncoded(double[] ar, int[] index, int dim, int size) {
            int skalf = 1;
            int fin = 0;

            for (int i = 0; i <= dim - 1; i++) {
               fin += skalf * index[i];
               skalf *= size;
            }
            return ar[fin];
         }

         /**
          * Uses the same layout as getEncoded, so a value written here is read back with the same
          * index.
          */
         void setEncoded(double value, double[] ar, int[] index, int dim, int size) {
            int skalf = 1;
            int fin = 0;

            for (int i = 0; i <= dim - 1; i++) {
               fin += skalf * index[i];
               skalf *= size;
            }
            ar[fin] = value;
         }

         /**
          * Copies from into to without position k. Example: from {a,b,c} with k 1 gives {a,c}; to
          * needs dim-1 entries.
          */
         void intersectIndex(int[] to, int[] from, int dim, int k) {
            for (int i = 0; i <= k - 1; i++) to[i] = from[i];
            for (int i = k; i <= dim - 2; i++) to[i] = from[i + 1];
         }

         /**
          * Debug output on standard out.
          */
         void print_index(int[] index) {
            for (int i = 0; i <= index.length - 1; i++) System.out.print("index[" + i + "] = " + index[i] + "\t");
            System.out.println();
         }

         void print_x(double[] x) {
            for (int i = 0; i <= x.length - 1; i++) System.out.print("x[" + i + "] = " + x[i] + "\t");
            System.out.println();
         }

         /**
          * Rounds to five decimals with Math.rint, which rounds halves to even. Example: 0.1234567
          * becomes 0.12346; values below 0.00001 in magnitude print as "0".
          */
         String convertDouble(double value) {
            if (Math.abs(value) >= .00001) return Double.toString(Math.rint(value * 100000.0) / 100000.0);
            return "0";
         }

         /**
          * Explicit time stepping over dim assets on Rx nodes each, spaced DR = rmax/Rx. Interior
          * nodes are updated first, then the boundary faces, each step reading only prev_step.
          * Returns the value at the node nearest x0, or 0 after printing a stack trace on any
          * failure.
          */
         double multiFiniteDifferencing(double maturity, double x0[], int dim, double ROI, double drift[], double vol[], double qcor[][], double rmax, int N, int Rx, boolean int_because_US)

                 throws ExoticOptionsException {

            double val;
            try {
               double DT = maturity / N;
               double DR = rmax / Rx;
               int absolute_size = 1;
               // Grid size is Rx^dim, so memory and time grow exponentially with dim.
               for (int kk = 0; kk <= dim - 1; kk++) absolute_size = absolute_size * Rx;
               double[] prev_step = new double[absolute_size];
               double[] next_step = new double[absolute_size];
               double[][] g_dd_ij = new double[dim][dim];
               double[] v_0 = new double[dim];

               for (int d_i = 0; d_i <= dim - 1; d_i++) {
                  for (int d_j = 0; d_j <= dim - 1; d_j++) {
                     // Coefficient of the second-difference terms; the cross terms are summed over
                     // both orders of each asset pair.
                     g_dd_ij[d_i][d_j] = 0.125f * DT * vol[d_i] * vol[d_j] * qcor[d_i][d_j];
                  }
                  // Coefficient of the centred first difference for asset d_i.
                  v_0[d_i] = 0.5f * DT * (ROI - drift[d_i]);
               }
               int[] d_R = new int[dim];
               double[] actual_value_arg = new double[dim];
               double[] exercise_arg = new double[dim];
               for (int d_i = 0; d_i <= dim - 1; d_i++) {
                  d_R[d_i] = 0;
                  actual_value_arg[d_i] = 0;
               }

               // run through every grid point and store the payoff at time zero
               d_R[0] -= 1;
               // Odometer over all nodes, with digit 0 fastest: incrementing a digit past Rx-1
               // resets it and carries to the next. Otherwise the node is stored and s_a = -1
               // restarts at digit 0. It ends when the last digit overflows. Example for Rx 3:
               // (0,0), (1,0), (2,0), (0,1)…
               for (int s_a = 0; s_a <= dim - 1; s_a++) {
                  d_R[s_a] += 1;
                  if (d_R[s_a] > Rx - 1) {
                     d_R[s_a] = 0;
                     actual_value_arg[s_a] = d_R[s_a] * DR;
                  } else {
                     actual_value_arg[s_a] = d_R[s_a] * DR;
                     // Only the changed digit's coordinate is updated in actual_value_arg; the
                     // other coordinates still match d_R.
                     setEncoded(payoff.getValueAt(0.0, actual_value_arg, null, dim), prev_step, d_R, dim, Rx);
                     s_a = -1;
                  }
               }

               // Neighbour indices are kept equal to d_R; each offset is applied just before a
               // read and undone right after.
               int[] R_imin_1_k_j = new int[dim];
               int[] R_ip1_k_j = new int[dim];
               int[] R_i_k_jp1 = new int[dim];
               int[] R_ip1_k_jp1 = new int[dim];
               int[] R_i_k_jm1 = new int[dim];
               int[] R_ip1_k_jm1 = new int[dim];


               // Coordinates of a face point with the face's own axis removed.
               int[] minus_k = new int[dim - 1];
               double[] x_l = new double[dim - 1];


               for (int k_p = 1; k_p <= N; k_p++) {

                  // The interior odometer runs each digit from 1 to Rx-2, so every neighbour read
                  // stays in range.
                  for (int ck_stm = 0; ck_stm <= dim - 1; ck_stm++) d_R[ck_stm] = 1;

                  for (int ck_stm = 0; ck_stm <= dim - 1; ck_stm++) {
                     R_imin_1_k_j[ck_stm] = d_R[ck_stm];
                     R_ip1_k_j[ck_stm] = d_R[ck_stm];
                     R_i_k_jp1[ck_stm] = d_R[ck_stm];
                     R_ip1_k_jp1[ck_stm] = d_R[ck_stm];
                     R_i_k_jm1[ck_stm] = d_R[ck_stm];
                     R_ip1_k_jm1[ck_stm] = d_R[ck_stm];
                  }

                  d_R[0] -= 1;

                  // interior points
                  for (int s_a = 0; s_a <= dim - 1; s_a++) {
                     d_R[s_a] += 1;


                     // Sets the changed digit in every neighbour index, so all six stay aligned
                     // with d_R.
                     if (d_R[s_a] <= Rx - 2) {
                        R_imin_1_k_j[s_a] = d_R[s_a];
                        R_ip1_k_j[s_a] = d_R[s_a];
                        R_i_k_jp1[s_a] = d_R[s_a];
                        R_ip1_k_jp1[s_a] = d_R[s_a];
                        R_i_k_jm1[s_a] = d_R[s_a];
                        R_ip1_k_jm1[s_a] = d_R[s_a];

                        double local_replace_add = 0f;
                        double local_replace_add_drift = 0f;

                        for (int s_b = 0; s_b <= dim - 1; s_b++) {

                           for (int s_c = 0; s_c <= dim - 1; s_c++) {
                              if (s_b == s_c) {

                                 R_ip1_k_j[s_b]++;
                                 R_imin_1_k_j[s_b]--;

                                 // Second difference along asset s_b, weighted by the squared node
                                 // index, which stands for the asset level over DR.
                                 local_replace_add = local_replace_add + g_dd_ij[s_b][s_c] * d_R[s_b] * d_R[s_c] * (getEncoded(prev_step, R_ip1_k_j, dim, Rx) - 2f * getEncoded(prev_step, d_R, dim, Rx) + getEncoded(prev_step, R_imin_1_k_j, dim, Rx));

                                 R_ip1_k_j[s_b]--;
                                 R_imin_1_k_j[s_b]++;
                              } else
                              {

                                 // The four offsets form the corners of the cross difference
                                 // V(+,+) − V(+,−) − V(−,+) + V(−,−) for assets s_b and s_c.
                                 R_ip1_k_jp1[s_b]++;
                                 R_ip1_k_jp1[s_c]++;

                                 R_ip1_k_jm1[s_b]++;
                                 R_ip1_k_jm1[s_c]--;

                                 R_i_k_jp1[s_b]--;
                                 R_i_k_jp1[s_c]++;

                                 R_i_k_jm1[s_b]--;
                                 R_i_k_jm1[s_c]--;

                                 local_replace_add = local_replace_add + g_dd_ij[s_b][s_c] * d_R[s_b] * d_R[s_c]
                                         * (getEncoded(prev_step, R_ip1_k_jp1, dim, Rx) - getEncoded(prev_step, R_ip1_k_jm1, dim, Rx) - getEncoded(prev_step, R_i_k_jp1, dim, Rx) + getEncoded(prev_step, R_i_k_jm1, dim, Rx));

                                 R_ip1_k_jp1[s_b]--;
                                 R_ip1_k_jp1[s_c]--;

                                 R_ip1_k_jm1[s_b]--;
                                 R_ip1_k_jm1[s_c]++;

                                 R_i_k_jp1[s_b]++;
                                 R_i_k_jp1[s_c]--;

                                 R_i_k_jm1[s_b]++;
                                 R_i_k_jm1[s_c]++;
                              }
                           }
                           R_ip1_k_j[s_b]++;
                           R_imin_1_k_j[s_b]--;

                           // Centred first difference scaled by the node index.
                           local_replace_add_drift = local_replace_add_drift + v_0[s_b] * d_R[s_b] * (getEncoded(prev_step, R_ip1_k_j, dim, Rx) - getEncoded(prev_step, R_imin_1_k_j, dim, Rx));

                           R_ip1_k_j[s_b]--;
                           R_imin_1_k_j[s_b]++;
                        }

                        double replace_val = getEncoded(prev_step, d_R, dim, Rx) + local_replace_add + local_replace_add_drift;
                        // Discounts the explicit update by one step of ROI.
                        replace_val = (replace_val / (1f + ROI * DT));

                        setEncoded(replace_val, next_step, d_R, dim, Rx);

                        // early exercise
                        if (int_because_US) {

                           for (int cck_i = 0; cck_i <= dim - 1; cck_i++) exercise_arg[cck_i] = d_R[cck_i] * DR;

                           replace_val = getEncoded(next_step, d_R, dim, Rx);
                           // The American case replaces the continuation value with the
                           // asymmetricMax of it and the payoff at the current time.
                           replace_val = asymmetricMax(replace_val, payoff.getValueAt(k_p * DT, exercise_arg, null, dim));
                           setEncoded(replace_val, next_step, d_R, dim, Rx);

                        }
                        // Restarts the odometer at digit 0 after each processed node.
                        s_a = -1;
                     } else {
                        // Carry: the digit resets to 1, the loop moves on to the next digit, and
                        // the neighbour indices follow.
                        d_R[s_a] = 1;
                        R_imin_1_k_j[s_a] = d_R[s_a];
                        R_ip1_k_j[s_a] = d_R[s_a];
                        R_i_k_jp1[s_a] = d_R[s_a];
                        R_ip1_k_jp1[s_a] = d_R[s_a];
                        R_i_k_jm1[s_a] = d_R[s_a];
                        R_ip1_k_jm1[s_a] = d_R[s_a];
                     }

                  }

                  for (int cck_i = 0; cck_i <= dim - 1; cck_i++) d_R[cck_i] = 0;

                  d_R[0] -= 1;

                  // boundary faces
                  for (int s_a = 0; s_a <= dim - 1; s_a++) {

                     // For face axis s_a, an odometer runs over all other digits from 0 to Rx-1.
                     // The first non-face digit is preset to −1 so that its first increment gives
                     // 0.
                     for (int cck_i = 0; cck_i <= dim - 1; cck_i++) d_R[cck_i] = 0;

                     if (s_a != 0) d_R[0] -= 1;
                     else {
                        // With dim 1 there is no other digit, so no face point is ever written and
                        // both ends of next_step keep their earlier contents.
                        if (dim >= 2) d_R[1] -= 1;
                     }
                     d_R[s_a] = 0;

                     for (int s_b = 0; s_b <= dim - 1; s_b++) {

                        if (s_b != s_a) {

                           d_R[s_b] += 1;

                           if (d_R[s_b] <= Rx - 1) {

                              // The boundary rule receives only the coordinates off the face axis.
                              intersectIndex(minus_k, d_R, dim, s_a);

                              for (int s_c = 0; s_c <= dim - 2; s_c++) x_l[s_c] = DR * minus_k[s_c];

                              // Written as is when the boundary type is neither 0 nor 1.
                              double value_for_i_0 = -1000.123;
                              double value_for_i_Rx = -1000.123;

                              // boundary type 0 is Dirichlet, 1 is Neumann
                              if (boundaries.type() == 0) {

                                 value_for_i_0 = ((DirichletBoundaries) boundaries).getValueAt(k_p * DT, s_a, false, x_l, dim);
                                 value_for_i_Rx = ((DirichletBoundaries) boundaries).getValueAt(k_p * DT, s_a, true, x_l, dim);
                              } else if (boundaries.type() == 1) {

                                 // The lower Neumann value is the previous value at index 0
                                 // discounted by (1 − ROI·DT).
                                 d_R[s_a] = 0;
                                 double cardV1 = getEncoded(prev_step, d_R, dim, Rx);

                                 d_R[s_a] = Rx - 2;
                                 double cardR2 = getEncoded(next_step, d_R, dim, Rx);
                                 d_R[s_a] = Rx - 3;
                                 double cardR3 = getEncoded(next_step, d_R, dim, Rx);

                                 value_for_i_0 = (1 - ROI * DT) * cardV1;
                                 // The upper value extrapolates linearly from nodes Rx-2 and Rx-3
                                 // of next_step. Nodes lying on another face may still hold last
                                 // step's values.
                                 value_for_i_Rx = 2f * cardR2 - cardR3;
                              }

                              d_R[s_a] = 0;
                              setEncoded(value_for_i_0, next_step, d_R, dim, Rx);

                              d_R[s_a] = Rx - 1;
                              setEncoded(value_for_i_Rx, next_step, d_R, dim, Rx);
                              // Restarts at the lowest digit. Nodes shared by two faces are
                              // written once per face, and the later axis wins.
                              s_b = -1;
                           } else d_R[s_b] = 0;
                        }
                     }
                  }

                  // The step's result becomes the input of the next step.
                  for (int kk = 0; kk <= absolute_size - 1; kk++) {
                     prev_step[kk] = next_step[kk];
                  }
               }

               // grid point nearest to the requested asset values
               for (int kk = 0; kk <= dim - 1; kk++) {
                  // Rounds to the nearest node and clamps only the top. Example: x0 = 47 with DR =
                  // 10 gives index 5.
                  d_R[kk] = (int) Math.round(x0[kk] / DR);
                  if (d_R[kk] >= Rx) d_R[kk] = Rx - 1;
               }

               // When DT is not below maturity (N of 0 or 1, or a maturity of 0), prev_step is
               // read; with N of 0 it still holds the payoff.
               if (DT < maturity) val = getEncoded(next_step, d_R, dim, Rx);
               else val = getEncoded(prev_step, d_R, dim, Rx);
            }


            catch (Exception o) {
               // Every failure, including payoff or boundary exceptions, becomes a printed trace
               // and a value of 0.
               o.printStackTrace();
               return 0;
            }
            return val;
         }

         /**
          * Thomas algorithm for n rows: a holds the sub-diagonal (a[0] unused), b the diagonal and
          * c the super-diagonal. The solution is written to u[1..n], so u[0] and u[n+1] keep the
          * edge values.
          */
         void tridag(double[] a, double[] b, double[] c, double[] r, double[] u, int n) {
            int j;
            double bet;
            double[] gam = new double[n];

            // A zero pivot prints a message and returns, leaving u unchanged or partly
            // overwritten.
            if (b[0] == 0.0) {
               System.out.println("Error 1");
               return;
            }
            // Forward sweep: gam holds the eliminated super-diagonal ratios and bet the current
            // pivot.
            u[1] = r[0] / (bet = b[0]);
            for (j = 1; j <= n - 1; j++) {
               gam[j] = c[j - 1] / bet;
               bet = b[j] - a[j] * gam[j];
               if (bet == 0.0) {
                  System.out.println("Error 2");
                  return;
               }
               u[j + 1] = (r[j] - a[j] * u[j]) / bet;
            }
            // Back substitution, shifted by one into u.
            for (j = n - 2; j >= 0; j--) {
               u[j + 1] -= gam[j + 1] * u[j + 2];
            }
         }

      }


   }

}
