/*
 * Unchecked exception for evaluation failures. Its constructors are package-private, so only code
 * in this package can create one.
 */
package syvodex.lib.finance.options.exotic;

/**
 * Evaluation exception
 */
public class EvaluationException extends RuntimeException{
    EvaluationException(){
        super();
    }
    EvaluationException(String Message){
        super(Message);
    }
    EvaluationException(Throwable cause){
        super(cause);
    }
    EvaluationException(String message, Throwable cause){
        super(message,cause);
    }

}
