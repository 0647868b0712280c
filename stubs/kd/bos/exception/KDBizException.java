// Stand-in for the host platform (kd.bos): a business error with a readable message.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("bizException", message));
    }
}
