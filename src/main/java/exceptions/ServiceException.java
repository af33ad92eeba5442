package exceptions;

/**
 * Unchecked failure of a back end service.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
