package alnenex.pub.common.exception;

/**
 * Unchecked exception with no message; extending IllegalArgumentException means it needs no throws
 * declaration.
 */
public class RecursionInterruptException extends IllegalArgumentException{

}
