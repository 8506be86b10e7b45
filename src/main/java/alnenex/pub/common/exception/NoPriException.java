package alnenex.pub.common.exception;

/**
 * Checked exception with no fields or message, so callers must declare it or catch it.
 */
public class NoPriException extends Exception{

}
