/*
 * Decides whether a file carries a valid code signature from an expected signer, choosing by
 * operating system between a native JNI check and a pure Java check. The Java check takes a TLV
 * signature block either from the file itself or from a catalog set through SetCatalog, verifies
 * an SHA1withRSA signature over the file bytes with the embedded certificate, and matches the
 * certificate's CN against the expected name. It then validates the chain against the JRE cacerts
 * trust anchors and checks the signing timestamp against a kill date and the certificate's
 * validity period. The catalog path is the only per-instance setting and changes where both the
 * TLV and the file bytes are read from.
 */
package GalveLio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance can check many files; a catalog set once applies to every later IsValidProprietary
 * call on it.
 */
public class VerifyFileSignatureJava {
	/**
	 * Null means the TLV is read from the checked file itself; otherwise it is the catalog path
	 * accepted by SetCatalog.
	 */
	private String m_strCatalog = null;
	/**
	 * Base name of the native library; loadLib adds the platform suffix.
	 */
	private static final String JNIVERIFY = "jniverify";
	/**
	 * May be null, in which case log and debuglog do nothing.
	 */
	private LogInterface m_logger = null;

	public VerifyFileSignatureJava(LogInterface inLogger){
		m_logger = inLogger;
	}
	public VerifyFileSignatureJava() {
		
	}
	private void log(String msg){
		if (m_logger != null){
			m_logger.log(msg);
		}

	}
	private void debuglog(String msg){
		if (m_logger != null){
			m_logger.debuglog(msg);
		}

	}
	/**
	 * Only existence is checked here; the catalog content is first parsed when IsValidProprietary
	 * runs.
	 */
	public void SetCatalog(String strCatalogPath) throws IllegalArgumentException, FileNotFoundException{
		if(null == strCatalogPath){
			throw new IllegalArgumentException("Catalog Path must not be null");
		}
		File testFileExists = new File(strCatalogPath);
		if(!testFileExists.exists() ){
			throw new FileNotFoundException("Catalog files does not exist");
		}
		m_strCatalog = strCatalogPath;
	}

	public boolean IsValid(String strPath,String strCommonName, long killDate) throws
			IllegalArgumentException,	FileNotFoundException, Exception {
		// Windows always uses the JNI check and Linux always uses the Java check; on Mac only
		// ".sh" files use the Java check, so "run.sh" goes to IsValidProprietary while "run.bin"
		// goes to JNI.
		boolean bProprietaryVerification = true;
		if (WhichOs.isOsWindows()){
			bProprietaryVerification = false;
		} else if (WhichOs.isOsLinux()){
			bProprietaryVerification = true;
		} else if (WhichOs.isOsMac()){
			String strBashPostfix = ".sh";
			if (strPath.endsWith(strBashPostfix)){
				bProprietaryVerification = true;
			} else {
				bProprietaryVerification = false;
			}
		} else {
			// Any other OS reports the file as not valid rather than skipping the check.
			log("No signature checking on this OS");
			return false;
		} 
		
		if (bProprietaryVerification){
			return IsValidProprietary(strPath,strCommonName,killDate);
		} else {
			return IsValidJNI(strPath,strCommonName,killDate);
		}

	}
	/**
	 * IsValidJNI - 
	 * @param strPath - fully qualified path to file
	 * @param strCommonName - Signing Certificate's Common Name
	 * @param killDate - Kill Date
	 * @return true if valid; false otherwise
	 */
	public boolean IsValidJNI(String strPath, String strCommonName ,long killDate){
		try {
			// On systems other than Windows and Mac, loadLib returns without loading anything.
			loadLib(JNIVERIFY);
		} catch (Exception e){
			// A failed copy or load, including a missing resource, turns into a plain false
			// result.
			log("loadLib Exception " + e);
			return false;
		}
		VerifyFileSignatureJNI vfsJNI = new VerifyFileSignatureJNI();
		return vfsJNI.IsValid(strPath, strCommonName, killDate);
	}

	/**
	 * IsValidProprietary - 
	 * @param strPath - fully qualified path to file
	 * @param strCommonName - Signing Certificate's Common Name
	 * @param killDate - Kill Date
	 * @return true if valid; false otherwise
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException
	 */
	public boolean IsValidProprietary(String strPath, String strCommonName ,long killDate) throws
			IllegalArgumentException,
			FileNotFoundException {
		try {
			// A null path is caught by no handler below, so the IllegalArgumentException reaches
			// the caller.
			if(null == strPath){
				throw new IllegalArgumentException("Path variable must not be null");
			}
			boolean bRet = false;
			CodeSignTlv csTlv = null;
			// The catalog setting picks the TLV source here and also the way the file bytes are
			// read further down.
			if(null != m_strCatalog){
				log("Extracting TLV from catalog");
				csTlv = ExtractTlv_Catalog();
			} else {
				log("Extracting TLV from file " + strPath);
				csTlv = ExtractTlv_File(strPath);
			}
			if(csTlv == null){
				log("File contains no TLV");
				return false;
			}
			if(!csTlv.IsValid()){
				log("Invalid signature structure attached to file");
				return false;
			}
			byte [] bSignature = csTlv.GetSignature(strPath);
			byte [] bCert = csTlv.GetCert();
			if(bSignature == null){
				log("TLV contains no signature");
				return false;
			}
			log("TLV signature length " + bSignature.length);
			if(bCert == null){
				log("TLV contains no certificate");
				return false;
			}
			log("TLV certificate length " + bCert.length);

			// The intermediate certificate is optional; when absent the chain is validated from
			// the leaf alone.
			byte [] bImCert = csTlv.GetImCert();
			
			Certificate ImCert = null;
			Certificate cert = null;
			
			// If the leaf parses but the intermediate does not, cert is kept and ImCert stays
			// null, so the check goes on without the intermediate.
			try {
				cert = GenerateCertificate(bCert);
				if(null != bImCert){
					ImCert = GenerateCertificate(bImCert);
				}
		    } catch (CertificateException e) {
					log("GenerateCertificate threw CertificateException " + e);
			}
			if(cert == null){
				return false;
			}

			byte [] bFile = null;
			SignFile signFile = new SignFile();
			// Without a catalog the bytes come from SignFile, and the same SignFile instance later
			// supplies the timestamp.
			if(null == m_strCatalog){
				log("Opening file: " + strPath);
				signFile.Open(strPath);
				bFile = signFile.GetBinary();
				log("File binary has length "+ bFile.length);
			} else {
				try {
					// With a catalog the file is read as raw bytes, and any read error gives false
					// instead of an exception.
					bFile = BinaryFile.Read(strPath);
				} catch(Exception ex){
					log("Error " + ex.getMessage() + " reading " + strPath);
					return false;
				}
			} 
			try {
				// The signature must cover exactly the bytes in bFile and be made with the private
				// key matching the embedded certificate.
				Signature secVerify = Signature.getInstance("SHA1withRSA");
				secVerify.initVerify(cert.getPublicKey());
				secVerify.update(bFile);
				bRet =  secVerify.verify(bSignature);
				if(bRet == false){
					log(strPath + " failed code signature validation") ;
					return bRet;
				}
			} catch (NoSuchAlgorithmException e){
				log("NoSuchAlgorithmException " + e);
				return false;			
			}  catch (InvalidKeyException e) {
				log("InvalidKeyException " + e);
				return false;
			} catch (SignatureException e) {
				log("SignatureException " + e);
				return false;
			} 

			// The signer name and the chain are only checked once the signature itself has
			// verified.
			if(CheckSigner(cert,strCommonName) != true){
				log("Validation failed because common name did not match");
				return false;
			}
			bRet = ValidateCertificate(cert,ImCert,strPath);
			if(bRet == false){
				return bRet;
			}

			long timestamp = 0;
			if(null != m_strCatalog){
			 	throw new CodeSignException("Getting timestamp from catalog file not implemented");
			} else {
				timestamp = signFile.GetTimestamp();
			}

			// A zero timestamp is treated as missing and rejects the file.
			if (timestamp == 0) {
			    log("Error getting timestamp.");
			    return false;
			}
			
			// Files signed before the kill date are rejected; killDate must use the same unit as
			// the timestamp.
			if( timestamp < killDate ){
				log("Timestamp indicates this should not be loaded/launched (killdate)");
				return false;
			}
			// The timestamp is in seconds, so for example 60 becomes a Date of 60000 milliseconds.
			Date signDate = new Date(timestamp*1000);
			
			X509Certificate x509Cert = (X509Certificate) cert;
			
			// Validity is judged at signing time, so a certificate that has since expired still
			// passes if it was valid when the file was signed.
			try {
				x509Cert.checkValidity(signDate);
				bRet = true;
			} catch(Exception ex){
				log("CertPathValidatorException " + ex.getMessage());
				return false;
			}

			return bRet;
		}  catch (FileNotFoundException e) {
			log("IsValid FileNotFoundException " + e);
			throw e;
		} catch (CodeSignException e){
			log("When validating signature a CodeSignException occurred " + e);
			return false;
		}
	}
	/**
	 * Reads the TLV from the catalog file.
	 * @return the TLV of the catalog
	 */
	private CodeSignTlv ExtractTlv_Catalog() throws FileNotFoundException{
		// The whole catalog file is handed to the TLV parser.
		CodeSignTlv csTlv = new CodeSignTlv(m_logger);
		debuglog("Extract tlv from file: " + m_strCatalog);
		byte[] bCatalog = BinaryFile.Read(m_strCatalog);
		csTlv.SetCodeSignTlv(bCatalog);
		return csTlv;
	}

	/**
	 * ExtractTlv_File
	 * @param strPath - path to the signed file
	 * @return the TLV attached to the file
	 */
	private CodeSignTlv ExtractTlv_File(String strPath) throws 
																					FileNotFoundException,
																					CodeSignException {
		CodeSignTlv csTlv = null;
		// Both checked exceptions are passed on to IsValidProprietary unchanged.
		try {
			SignFile signFile = new SignFile(m_logger);
			signFile.Open(strPath);
			csTlv = signFile.GetTlv();
		} catch (FileNotFoundException e) {			
			throw e;
		} catch (CodeSignException e) {
			throw e;
		}
		return csTlv;
	}

	/**
	 * GenerateCertificate
	 * @param bCert - certificate in byte array 
	 * @return Certificate in java.security.cert
	 * @throws IllegalArgumentException
	 * @throws CertificateException
	 */
	private Certificate GenerateCertificate(byte [] bCert) throws
																													IllegalArgumentException,
																													CertificateException{
		if(null == bCert){
			throw new IllegalArgumentException("Cert byte array must not be null");
		}
		Certificate cert = null;
		try {
			
			// The X.509 factory reads one certificate from the start of the byte array.
			ByteArrayInputStream baInputStream = new ByteArrayInputStream(bCert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = cf.generateCertificate(baInputStream);
    } catch (CertificateException e) {
			throw e;
		}
		return cert;

	}
	
	/**
	 * CheckSigner 
	 * verify that expected strCommonName matches the CN found in the Subject SDN of the certificate
	 * @param cert - java sec cert object
	 * @param strCommonName - expected CN value
	 * @return - true if expected matches actual; false otherwise
	 */
	private boolean CheckSigner(Certificate cert,String strCommonName ){
		final String strCN = "CN=";
		final String strDblQuote = "\"";
		final String strComma = ",";

		X509Certificate x509Cert = (X509Certificate) cert;

		Principal certPrincipal = x509Cert.getSubjectDN();
		String strSubject = certPrincipal.getName();
		
		debuglog("certificate SubjectDN name is:" + certPrincipal.getName());
		
		//get CN value of subjectDN
		int iIndexOfCNStart = strSubject.indexOf(strCN);
		if (iIndexOfCNStart == -1) {
			debuglog("CN not found.");
			return false;
		}
		
		// For a subject such as "CN=Build Signer, O=Example", the start moves past "CN=" and the
		// name found is "Build Signer".
		iIndexOfCNStart += strCN.length(); // move the start index to end of cn identifier, which starts subject name
		int iIndexOfCNEnd = -1;
		
		// If a double quote directly follows the CN identifier, take the subject name from inside the quotes.
		int iIndexOfDblQuote = strSubject.indexOf(strDblQuote, iIndexOfCNStart);
		// The quote must come right after "CN="; for CN="A, B", O=X the name is A, B with its
		// comma kept.
		if(iIndexOfDblQuote == iIndexOfCNStart)
		{
			// search for name end, only after the end of quote
		  iIndexOfCNStart = iIndexOfDblQuote + strDblQuote.length();
		  iIndexOfCNEnd = strSubject.indexOf(strDblQuote, iIndexOfCNStart);
		}
		if (iIndexOfCNEnd == -1) {
			//no start/end quotes found around the CN, just grab everything until the next comma
			iIndexOfCNEnd = strSubject.indexOf(strComma, iIndexOfCNStart);
			
			if (iIndexOfCNEnd == -1) {
				//if there are no comma and no double quotes, take everything that is left
				iIndexOfCNEnd = strSubject.length();
			}
		}

		String strFoundCN = strSubject.substring(iIndexOfCNStart, iIndexOfCNEnd);
		// The match is exact and case-sensitive, and strCommonName must not be null.
		if(0 == strCommonName.compareTo(strFoundCN)) {
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * ValidateCertificate
	 * @param myCert
	 * @param ImCert
	 * @param strPath
	 * @return true if successful; false otherwise
	 * @throws IllegalArgumentException
	 */
	private boolean ValidateCertificate(Certificate myCert,Certificate ImCert, String strPath ) throws
																																		IllegalArgumentException {
		if(null == myCert){
			throw new IllegalArgumentException("Cert must not be null");
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			// The leaf certificate comes first, followed by the intermediate when present, which
			// is the order the cert path expects.
			List mylist = new ArrayList();	
			mylist.add(myCert);
			
			if(null != ImCert){
				mylist.add(ImCert);
			}
			
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			String strcacertsPath = System.getProperty("java.home") + File.separatorChar + "lib" + File.separatorChar +
							"security" + File.separatorChar + "cacerts";
			// With a null password the keystore loads without an integrity check.
			try (FileInputStream fisCacerts = new FileInputStream(strcacertsPath)) {
				keyStore.load(fisCacerts, null);
			}
			debuglog("cacerts path " + strcacertsPath);
			// Enumerate cacerts file and inject all trusted certificates into myAnchorSet
			Enumeration enumAliases = keyStore.aliases();
			Set myAnchorSet = new HashSet();
			while (enumAliases.hasMoreElements()) {
				String alias = (String) enumAliases.nextElement();
				// Only trusted-certificate entries become anchors; key entries are skipped.
				if(keyStore.isCertificateEntry(alias)){
					TrustAnchor anchorT  = new TrustAnchor((X509Certificate) keyStore.getCertificate(alias),null);
					myAnchorSet.add(anchorT);
				}
			}

			CertPath cp = cf.generateCertPath(mylist);
			PKIXParameters params = new PKIXParameters(myAnchorSet);
			// Revocation is not checked, so no CRL or OCSP lookup takes place.
			params.setRevocationEnabled(false);
			
			CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
			try {
				cpv.validate(cp,params);
			} catch(CertPathValidatorException e){
				// Expiry failures are ignored here because IsValidProprietary later checks
				// validity at the signing date; any other cause is rethrown and yields false.
				String actualExceptionName = e.getCause().getClass().getName();
				if(actualExceptionName.indexOf("CertificateExpiredException") == -1){
					//if not a cert expired exception, rethrow.
					throw e;
				}
			}

			// Reached only when the path validated or the sole failure was an expired certificate.
			return true;

		} catch (CertPathValidatorException e) {
			log("CertPathValidatorException " + e);
			return false;
		} catch (Exception e) {
			log ("ValidateCertificate Exception " + e);
			return false;
		}

	}
	// Copies the native library from the resources to a temp file and loads it
	private void loadLib(String name) throws IOException{
		String strRes = null;
		String strTemp = null;

		// Windows uses a ".dll" suffix and Mac a ".so" suffix; any other system loads nothing.
		if (WhichOs.isOsWindows()) {
			name =  name  + ".dll";
		} else if (WhichOs.isOsMac()){
			name =  name  + ".so";
		} else {
			
			return;
		}
		strRes = "/GalveLio/" + name;
		Calendar now = Calendar.getInstance();

		// The current time is used as a file-name prefix so that each load writes its own
		// temporary copy.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmssS");
		strTemp = formatter.format(now.getTime());
		strTemp += name;
		File fileOut = new File(System.getProperty("java.io.tmpdir") +
															File.separatorChar + strTemp);
		// If the resource is missing, the stream is null and the read throws, which the catch
		// below deletes the output for and rethrows.
		try (InputStream in = getClass().getResourceAsStream(strRes);
				OutputStream out = new FileOutputStream(fileOut)) {
			byte[] buf = new byte[1024];
			int length;
			while ((length = in.read(buf)) >= 0) {
				out.write(buf, 0, length);
			}
		} catch (IOException | RuntimeException e) {
			fileOut.delete();	// Leave no partial copy behind
			throw e;
		}
		// The library is loaded from the absolute path of the temporary copy.
		System.load(fileOut.getAbsolutePath());
	}
	/**
	 * Loads the bytes as a PKCS12 keystore with no password and returns the certificate of the
	 * last key entry found; any failure is logged and the result is null.
	 */
	private Certificate getCertificateFromPKCS(byte [] pkcs){
		Certificate cert = null;
		try {
			boolean getKey = false;
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(pkcs), null);
			Enumeration e = ks.aliases();
			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				if (ks.isKeyEntry(alias)) {
					if (getKey) {
						log("More than one key exists in the PKCS12 certificate");
					}
					cert = ks.getCertificate(alias);
				}
			}	
		} catch (Exception e) {
			log("Failed in retreiving private key: " + e.getMessage());
		}

		return cert;
	}

	public static String MakeCatFilePath(String inSourceFile)
	{
		String catFilePath = inSourceFile;


		// The search covers the whole path, so a dot in a directory name counts when the file name
		// itself has none.
		int dotPos = catFilePath.lastIndexOf('.');

		if (dotPos != -1)
		{
			// Only the dot is removed, so "app.exe" becomes "appexe" before the suffix is added.
			catFilePath = catFilePath.substring(0, dotPos) + catFilePath.substring(dotPos+1);
		}

		// A name with no dot just gains the suffix, as in "app" becoming "app.ctl".
		catFilePath += ".ctl";

		return catFilePath;
	}
	
	

	
	
	
}
