package syvodex.lib.finance.pricing;

/**
 * This exception is thrown when an error occurs during evaluation.
 */
public class EvaluationException extends RuntimeException {
    /**
     * Constructors are package-private, so only classes in this package can create this exception.
     */
    EvaluationException() { }

    EvaluationException(String message) {
        super(message);
    }

    EvaluationException(Throwable cause) {
        super(cause);
    }

    EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
