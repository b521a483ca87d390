/*
 * Checked exception with the same three constructors as BlackScholesDemoException. Wrapping
 * another exception keeps only its toString() text, not the cause.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Exception class for Demo
 */
public class FiniteDifferenceDemoException extends Exception {
    public FiniteDifferenceDemoException(){
        super();
    }
    public FiniteDifferenceDemoException(String message){
           super(message);
    }
    public FiniteDifferenceDemoException(Exception e){
        super(e.toString());
    }
}
