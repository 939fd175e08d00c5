/*
 * Unchecked exception that carries a numeric result code, with an optional message.
 */
package app.transfer;

public class TaskException extends RuntimeException {

    public int code;

    public TaskException(int code) {
        this.code = code;
    }

    public TaskException(int code, String message) {
        super(message);
        this.code = code;
    }
}
