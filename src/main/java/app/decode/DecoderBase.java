package app.decode;

/**
 * Base of the small decoders that work for an owner and log under an application name.
 */
abstract class DecoderBase
  { protected final Object owner;

    protected final String applicationName;

    DecoderBase(Object owner, String applicationName)
      { this.owner = owner;
        this.applicationName = applicationName;
      }
  }
