/*
 * Unchecked exception for exotic-option pricing errors, created empty or with a message and
 * carrying no cause.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Exception class for exotic options pricing
 */
public class ExoticOptionsException  extends RuntimeException{
    public ExoticOptionsException(){
         super();
     }
     public ExoticOptionsException(String s){
         super(s);
     }

}
