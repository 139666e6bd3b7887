package externalInterface.cmdparser;

/**
 * Retroactive time exception
 */
@SuppressWarnings("serial")
public class RetroactiveTimeException extends IllegalArgumentException {

}
