package ji.sec;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valritor.logging.jiLogManager;

/**
 * Checks the signature of an extension library before the viewer runs it: every entry of the jar
 * must be signed, the signatures must match the contents, and each entry must be signed by a
 * trusted certificate (the given ones, else those the viewer's own code is signed with).
 */
public final class SecurityCheck
{
  private SecurityCheck()
  {
  }

  /**
   * Throws SecurityException unless the jar at path (relative paths against basePath) passes the
   * check; trusted null means the certificates of the viewer's own code.
   */
  public static void verify(String path, String logName, String basePath, Certificate[] trusted)
      throws Exception
  {
    File file = new File(path);
    if (!file.isAbsolute() && basePath != null) {
      file = new File(basePath, path);
    }
    if (trusted == null) {
      trusted = ownCertificates();
    }
    if (trusted == null || trusted.length == 0) {
      throw new SecurityException("No trusted signer to check " + file + " against");
    }
    List<Certificate> trustedList = Arrays.asList(trusted);
    byte[] buffer = new byte[8192];
    try (JarFile jar = new JarFile(file, true)) {
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        // Reading an entry to its end makes the jar check its digest against the signature.
        try (InputStream in = jar.getInputStream(entry)) {
          while (in.read(buffer) >= 0) {
            // read only for the check
          }
        }
        String name = entry.getName();
        if (entry.isDirectory() || name.startsWith("META-INF/")) {
          continue;
        }
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers == null || !isTrusted(signers, trustedList)) {
          throw new SecurityException("Entry " + name + " of " + file + " is not signed by a trusted signer");
        }
      }
    }
    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
      jiLogManager.logText(logName, "Signature of " + file + " verified");
    }
  }

  private static boolean isTrusted(CodeSigner[] signers, List<Certificate> trusted)
  {
    for (CodeSigner signer : signers) {
      List<? extends Certificate> chain = signer.getSignerCertPath().getCertificates();
      if (!chain.isEmpty() && trusted.contains(chain.get(0))) {
        return true;
      }
    }
    return false;
  }

  private static Certificate[] ownCertificates()
  {
    CodeSource source = SecurityCheck.class.getProtectionDomain().getCodeSource();
    return (source == null) ? null : source.getCertificates();
  }
}
