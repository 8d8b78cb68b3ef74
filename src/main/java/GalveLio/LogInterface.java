package GalveLio;

/**
 * LogInterface - logging used by the signing and verification classes
 */
public interface LogInterface
{
	public void log(String strMsg);

	/**
	 * Kept apart from log so an implementation can treat debug output differently.
	 */
	public void debuglog(String strMsg);
}
