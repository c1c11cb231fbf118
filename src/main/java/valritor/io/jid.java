package valritor.io;

/**
 * Holder of the licence token that LicenseCheck reads. This build carries no token, so
 * LicenseCheck.isUnlicensed() answers true.
 */
final class jid
{
  private jid()
  {
  }
}
