package GalveLio;

/**
 * CodeSignException - thrown when a file cannot be read, signed or checked as a code-signed file
 */
public class CodeSignException extends Exception
{
	/**
	 * Carries only a message, with no wrapped cause.
	 */
	public CodeSignException(String strMessage)
	{
		super(strMessage);
	}
}
