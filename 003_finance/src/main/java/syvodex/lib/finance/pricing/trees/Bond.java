package syvodex.lib.finance.pricing.trees;

/**
 * Bond = Principal at Maturity, Coupons to be paid at Maturities.
 */
public class Bond {
  public double principal, maturity;
  public double[] coupons;
  public double[] couponMaturities;
  /**
   * Create a new Bond
   */
  public Bond(){

  }
  /**
   * Create a new Bond.
   *
   * @param Principal  principal to be paid at maturity
   * @param Maturity  maturity date of principal
   * @param Coupons  array of coupon values to be paid
   * @param Maturities  dates where coupon are to be paid
   *
   */
  public Bond(double Principal, double Maturity, double[] Coupons, double[] Maturities){
    principal = Principal;
    maturity = Maturity;
    // The arrays are stored by reference, so later changes made by the caller show up in this
    // bond.
    coupons = Coupons;
    couponMaturities = Maturities;
  }
  /**
   * set the principal to be paid at maturity
   *
   * @param Principal  value of principal
   */
  public void setPrincipal(double Principal) {
   principal = Principal;
  }
  /**
   * get the principal to be paid at maturity
   *
   * @return principal  value of principal
   */
  public double setPrincipal() {
   return principal;
  }
   /**
   * set the maturity date of this bond
   *
   * @param Maturity  maturity date of principal
   */
  public void setMaturity(double Maturity) {
    maturity = Maturity;
  }
  /**
   * get the maturity date of this bond
   *
   * @return maturity  maturity date of principal
   */
  public double setMaturity() {
    return maturity;
  }
  /**
   * set the coupon values to be paid during the life time of this bond
   *
   * @param Coupons  array of coupon values to be paid
   */
  public void setCoupons(double[] Coupons) {
    coupons = Coupons;
  }
  /**
   * get the coupon values to be paid during the life time of this bond
   *
   * @return coupons  array of coupon values to be paid before maturity
   */
  public double[] setCoupons() {
    return coupons;
  }
  /**
   * set coupon dates where coupons are to be paid
   *
   * @param Maturities  dates where coupon are to be paid
   */
  public void setMaturities(double[] Maturities) {
    couponMaturities = Maturities;
  }
  /**
   * get coupon dates where coupons are to be paid
   *
   * @return maturities  dates where coupon are to be paid
   */
  public double[] setMaturities() {
    return couponMaturities;
  }


  /**
   * Compares field values rather than identity. Assumes both bonds have non-null coupon arrays,
   * and that the other bond's coupon date array is at least as long as this bond's
   * coupons; a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public boolean wquals(Bond bond){
   if (maturity != bond.maturity || principal != bond.principal )return false;
   if (coupons.length != bond.coupons.length) return false;
   // The loop runs over this bond's coupons only; bonds with differing coupon counts are
   // rejected above.
   for (int i=0;i<=coupons.length-1;i++)
     if (coupons[i] != bond.coupons[i] || couponMaturities[i]!=bond.couponMaturities[i]) return false;
   return true;
 }

}
