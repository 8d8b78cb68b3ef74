package GalveLio;

/**
 * WhichOs - tells the operating system from the os.name property, read at each call
 */
public class WhichOs
{
	private static String GetOsName()
	{
		// An unset os.name gives an empty string, which matches none of the checks below.
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isOsWindows()
	{
		return GetOsName().startsWith("windows");
	}

	public static boolean isOsLinux()
	{
		return GetOsName().startsWith("linux");
	}

	public static boolean isOsMac()
	{
		return GetOsName().startsWith("mac");
	}
}
