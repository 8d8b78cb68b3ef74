import GalveLio.JavaLogger;
import GalveLio.VerifyFileSignatureJava;

/**
 * Checks the signed file named on the command line and prints the answer.
 * Arguments: FILE COMMON_NAME KILL_DATE (the kill date in seconds since 1970).
 */
public class VerifyFile
{
	public static void main(String[] args) throws Exception
	{
		VerifyFileSignatureJava verify = new VerifyFileSignatureJava(new JavaLogger());
		// args[2] must parse as a long, and a missing argument or a non-number throws out of main.
		boolean bValid = verify.IsValid(args[0], args[1], Long.parseLong(args[2]));
		System.out.println(args[0] + (bValid ? " is validly signed" : " is not validly signed"));
	}
}
