/*
 * Serves the entries of one jar file as URLs whose stream handler reads straight from the JarFile
 * opened here, optionally wrapping each stream so that closing it compares the entry's signer with
 * the signer of this class's own code. open must run before findResource or close, since both use
 * the JarFile it creates. findResource records the access time and builds a jar: URL carrying a
 * JarUrlHandler. Opening that URL creates a JarEntryConnection, whose getInputStream looks the
 * entry up again and adds a SignatureCheckingStream unless checking is off or the entry is listed
 * as exempt.
 */
package valritor.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarResourceSource implements JarSource {

	/**
	 * Supplies debug and error logging and the trace switch used by the inner classes.
	 */
	private JarClassLoaderBase owner;
	private File jarFile;
	private JarFile jar;
	/**
	 * Milliseconds since the epoch of the last findResource call, 0 until the first one.
	 */
	private long lastAccess;
	private boolean verifySignatures;
	/**
	 * Entry paths whose streams are returned unchecked even when verifySignatures is set; may be
	 * null, which exempts nothing.
	 */
	private List<String> exemptEntries;
	
	public JarResourceSource(JarClassLoaderBase owner, boolean verifySignatures,
			List<String> exemptEntries) {
		this.owner = owner;
		lastAccess = 0;
		this.verifySignatures = verifySignatures;
		this.exemptEntries = exemptEntries;
	}

	/**
	 * Only non-recursive search is supported: true fails with an unchecked exception, false does
	 * nothing.
	 */
	@Override
	public void setSearchNested(boolean recursive) {
		if (recursive) {
			throw new RuntimeException(
					"Unsupported operation: Cannot search embedded archives");
		}
	}

	@Override
	public void open(File file) throws IOException {
		jarFile = file;
		// The true flag makes JarFile verify signed entries as they are read, which is what lets a
		// fully read entry report its code signers when the checking stream closes.
		jar = new JarFile(file, true);
	}

	/**
	 * Relies on a prior open, since jar is set only there; an IOException while closing is
	 * ignored.
	 */
	@Override
    public void close() {
        try {
			jar.close();
		} catch (IOException e1) {}
    }

	@Override
	public URL findResource(String internalPath) throws IOException {
		lastAccess = System.currentTimeMillis();
		if (jar.getJarEntry(internalPath) != null) {
			// Percent-encoding &, ?, @ and ! in the file URL keeps the later split on "!" from
			// cutting inside the file name, for example a!b.jar becomes a%21b.jar so the only "!"
			// left is the separator.
			String jarPath = jarFile.toURI().toURL().toExternalForm()
					.replace("&", "%26").replace("?", "%3F").replace("@", "%40")
					.replace("!", "%21");
			// The custom handler makes the URL open through JarEntryConnection on this JarFile
			// rather than the platform jar handler; a missing entry gives null instead.
			return new URL(null, "jar:" + jarPath + "!/" + internalPath,
					new JarUrlHandler(jar));
		}
		return null;
	}

	@Override
	public boolean isSigned() {
		// Constant false whatever the jar contains.
		return false;
	}

	@Override
	public void reset() throws IOException {
	}

	@Override
	public long getLastAccessTime() {
		return lastAccess;
	}

	/**
	 * Binds the URLs built by findResource to the JarFile that was open when they were built.
	 */
	private class JarUrlHandler extends URLStreamHandler {
		private JarFile jarFile;

		private JarUrlHandler(JarFile archive) {
			this.jarFile = archive;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return new JarEntryConnection(u, jarFile);
		}
	}

	/**
	 * connect does nothing and the length is reported as unknown (-1); all the work happens in
	 * getInputStream.
	 */
	private class JarEntryConnection extends URLConnection {
		private JarFile jarFile;

		public JarEntryConnection(URL url, JarFile archive) throws IOException {
			super(url);
			jarFile = archive;
		}

		@Override
		public void connect() throws IOException {
		}

		@Override
		public InputStream getInputStream() throws IOException {
			final String protocol = url.getProtocol();
			if (owner.isDebugEnabled()) {
				owner.logDebug("Getting inputstream for " + url);
			}
			// Only jar URLs whose path contains "!" are served; any other URL yields a null stream
			// rather than an exception.
			if ("jar".equals(protocol)) {
				String resource = url.getPath();
				String path = null;
				// For the path file:/x/lib.jar!/ji/A.class the split gives file:/x/lib.jar and
				// /ji/A.class, and the leading slash is then dropped to leave ji/A.class.
				int sepIndex = resource.indexOf("!");
				if (sepIndex > -1) {
					path = resource.substring(0, sepIndex);
					resource = resource.substring(sepIndex + 1,
							resource.length());

					if (owner.isDebugEnabled()) {
						owner.logDebug("Finding " + resource + " in "
								+ jarFile.toString());
					}
					if (path != null) {
						if (resource.startsWith("/")
								|| resource.startsWith("\\")) {
							// clip off initial slash
							resource = resource.substring(1);
						}
						JarEntry jarEntry = jarFile.getJarEntry(resource);
						if (jarEntry == null) {
							// A name that was present when findResource ran but is not found now
							// is reported as FileNotFoundException.
							throw new FileNotFoundException(resource + " not found in " + jarFile.getName());
						}
						InputStream is = jarFile.getInputStream(jarEntry);
						boolean isVerify = verifySignatures;
						// Don't check entries that are exempt from signature check.
						if (isVerify && exemptEntries != null
								&& exemptEntries.contains(resource)) {
							isVerify = false;
							if (owner.isDebugEnabled()) {
								owner.logDebug("File " + resource + " is not signing checked");
							}
						}
						if (isVerify) {
							is = new SignatureCheckingStream(is, jarEntry);
						}
						return is;
					}
				}
			}
			return null;
		}

		@Override
		public int getContentLength() {
			return -1;
		}

	}

	/**
	 * Passes reads through untouched and runs the signer check when the stream is closed, after
	 * the consumer has read the entry.
	 */
	private class SignatureCheckingStream extends FilterInputStream {
        private JarEntry entry;
        
        public SignatureCheckingStream(InputStream is, JarEntry entry) {
            super(is);
            this.entry = entry;
        }
        
		@Override
		public void close() throws IOException {
			// The underlying stream is released first, so a failed check still closes it and
			// surfaces as a SecurityException from close.
			super.close();
			
			verifySigner();
		}

		private void verifySigner() {
			CodeSigner[] runningClassCodeSigners = null;
			try {
				// Get the class codesigner using the class
				runningClassCodeSigners = this.getClass()
						.getProtectionDomain().getCodeSource()
						.getCodeSigners();
			// Catch Securityexceptions and just rethrow
			} catch (SecurityException fse) {
				// Security exceptions keep their original type; any other failure, such as a
				// missing code source, is wrapped in a SecurityException.
				throw fse;
			} catch (Throwable e) {
				owner.logError("Could get the code signers for the current class: ", e);
				throw new SecurityException((
						"Could get the code signers for the current class"), e);
			}
			// The class loader is not signed so no certificate is available
			// check
			if (runningClassCodeSigners == null
					|| runningClassCodeSigners.length == 0) {
				// When this code carries no signers, every entry passes without comparison.
				if (owner.isTraceLoad()) {
					owner.logDebug("Classloader is not signed cannot check the certificate of class "
							+ entry.getName());
				}
				return;
			}

			// Find the code signers of the class
			CodeSigner[] classCodeSigner = entry
					.getCodeSigners();

			// When this code is signed, an entry with no signers is rejected.
			if (classCodeSigner == null || classCodeSigner.length == 0) {
				throw new SecurityException("Could not find a certificate for "
						+ entry.getName());
			} else {
				if (owner.isDebugEnabled()) {
					owner.logDebug("Class code signers for " + entry.getName()
							+ ": ");

					for (int i = 0; i < classCodeSigner.length; i++) {

						owner.logDebug("CodeSigner: "
								+ classCodeSigner[i].toString());
					}
				}
				try {
					// Only the first signer on each side takes part in the comparison.
					verifyCertificateKeys(runningClassCodeSigners[0],
							classCodeSigner[0], entry.getName());
				} catch (GeneralSecurityException e) {
					throw new SecurityException(
							"Code Signing Certificate is invalid", e);
				}
				if (owner.isDebugEnabled()) {
					owner.logDebug("Class " + entry.getName()
							+ " certificate matches.");
				}
			}
		}

		/**
		 * Checks whether the classloader certificate matches the parsed class
		 * certificate.
		 * 
		 * @param clSigners
		 *            - Codesigner of the classloader
		 * @param classSigner
		 *            - Codesigners of the class checked
		 * @param className
		 *            - class name
		 * @throws GeneralSecurityException
		 */
		private void verifyCertificateKeys(CodeSigner clSigners,
				CodeSigner classSigner, String className)
				throws GeneralSecurityException {
			// The timestamp check applies only to the entry's signer, not to this code's signer.
			checkCertificateDates(classSigner);

			CertPath clPath = clSigners.getSignerCertPath();
			List<? extends Certificate> clCertificates = clPath.getCertificates();

			CertPath certPath = classSigner.getSignerCertPath();
			List<? extends Certificate> certificates = certPath
					.getCertificates();
			// Only the first certificate of each path is used, and only its public key is
			// compared, so two different certificates carrying the same key still match.
			Certificate clCert = clCertificates.get(0);
			Certificate cert = certificates.get(0);
			if (!clCert.getPublicKey().equals(cert.getPublicKey())) {
				throw new SecurityException(
						"Public certificate key of the class " + className
								+ " in not the correct key.");
			} else {
				if (owner.isDebugEnabled()) {
					owner.logDebug("Public key for " + className + "is valid.");
				}
			}
		}

		/**
		 * Checks the entry's first certificate against the signing timestamp, not the current
		 * time; without an X.509 certificate, a timestamp or a date, it skips the check and only
		 * logs. An expired or not-yet-valid certificate throws a CertificateException, which
		 * verifySigner turns into a SecurityException.
		 */
		private void checkCertificateDates(CodeSigner cs)
				throws CertificateException {
			CertPath path = cs.getSignerCertPath();
			List<? extends Certificate> certificates = path.getCertificates();
			Certificate cert = certificates.get(0);
			if (cert instanceof X509Certificate) {
				if (cs.getTimestamp() != null) {
					Date d = cs.getTimestamp().getTimestamp();
					if (d != null) {
						final X509Certificate x509cert = (X509Certificate) cert;
						if (owner.isDebugEnabled()) {
							owner.logDebug("Check the certificate date validity: "
									+ d.toString());
						}
						x509cert.checkValidity(d);
						if (owner.isDebugEnabled()) {
							owner.logDebug("Certificate date is valid.");
						}
					} else {
						if (owner.isDebugEnabled()) {
							owner.logDebug("No Date set on the timestamp for certificate");
						}
					}
				} else {
					if (owner.isDebugEnabled()) {
						owner.logDebug("No timestamp set for certificate");
					}
				}
			}
		}
	}
}
