package ji.server.burner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs an XSL stylesheet file over XML (such as annotation data before it is burnt or printed).
 * The output is written in the given encoding (and output method, when one is given); stylesheet
 * parameters come from the constructor and from each transform.
 */
public class XslTransformer
{
	private final Map<String, String> parameters;
	private final String systemId;
	private final String encoding;
	private final String method;
	private final Transformer transformer;

	public XslTransformer(Map<String, String> parameters, String systemId, String encoding, String method,
			String stylesheet, URIResolver resolver, TransformerFactory factory) throws Exception
	{
		this.parameters = parameters;
		this.systemId = systemId;
		this.encoding = encoding;
		this.method = method;
		if (resolver != null) {
			factory.setURIResolver(resolver);
		}
		transformer = factory.newTransformer(new StreamSource(new File(stylesheet)));
	}

	/**
	 * Transforms in into out; indent asks for indented output, closeOutput closes out when done.
	 */
	public synchronized void transform(boolean indent, InputStream in, OutputStream out, boolean closeOutput,
			Map<String, String> moreParameters) throws Exception
	{
		transformer.clearParameters();
		setParameters(parameters);
		setParameters(moreParameters);
		if (encoding != null && encoding.length() > 0) {
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		}
		if (method != null && method.length() > 0) {
			transformer.setOutputProperty(OutputKeys.METHOD, method);
		}
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		StreamSource source = new StreamSource(in);
		if (systemId != null && systemId.length() > 0) {
			source.setSystemId(systemId);
		}
		try {
			transformer.transform(source, new StreamResult(out));
		} finally {
			if (closeOutput) {
				out.close();
			}
		}
	}

	private void setParameters(Map<String, String> values)
	{
		if (values != null) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				transformer.setParameter(e.getKey(), e.getValue());
			}
		}
	}
}
