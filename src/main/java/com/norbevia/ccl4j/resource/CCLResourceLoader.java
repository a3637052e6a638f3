package com.norbevia.ccl4j.resource;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.logging.ICCLDebugLogging;
import com.norbevia.ccl4j.logging.ICCLServiceAuditLogging;
import com.norbevia.ccl4j.util.CCLStringUtils;
import com.norbevia.ccl4j.util.CCLXMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class CCLResourceLoader
{

	// For logging - this is initialized once in the constructor
	// and is used ONLY in the methods that will call the instance methods
	// of the debug logger.
	private ICCLDebugLogging _logDebug_useWithMethodOnly = null;


	// XML tags of use:
	private static final String XML_ATTR_ID = "id";
	private static final String XML_ATTR_NAME = "name";
	private static final String XML_ATTR_TYPE = "type";
	private static final String XML_ATTR_ERRORCODE = "errorCode";
	private static final String XML_ATTR_TRANSLATE = "translate";

	private static final String XML_VALUE_TRANS_NEW = "new";
	private static final String XML_VALUE_TRANS_CHANGED = "changed";

	private static final String XML_VALUE_TYPE_MESSAGES = "Messages";

	// Exception message constants (package-private):
	static final String MSG_FAILED_LOADING_INPUT_STREAM = "loading string properties from input-stream";

	// ***************************************
	// Other string constants:
	// ***************************************
	private static final char CHAR_TAB = '\t';
	private static final char CHAR_NEWLINE = '\n';
	private static final char CHAR_RETURN = '\r';


	// ***************************************
	// Constructor:
	// ***************************************
	// @param logService     Not used at present.
	public CCLResourceLoader(ICCLServiceAuditLogging logService, ICCLDebugLogging logDebug)
	{
		super();

		// Save the local reference of this:
		_logDebug_useWithMethodOnly = logDebug;
	}



	// ***************************************
	// Methods to load multi language string resources:
	// ***************************************
	public HashMap loadResourceStringMapFromCCLMessageFile(String sFilepath)
	{
		HashMap mRet = null;
		FileInputStream fis = null;
		try
		{
			File file = new File(sFilepath);
			if (!file.exists())
			{
				// Checked here so a missing path gives a clear message. The wrapper below then
				// turns it into a runtime exception.
				throw new FileNotFoundException("Cannot find file: " + sFilepath);
			}

			fis = new FileInputStream(file);

			mRet = loadResourceStringMapFromCCLMessageFile(fis);
		}
		catch (Exception ex)
		{
			throw new CCLRuntimeException(ex, "loading CCL Message File '" + sFilepath + "'");
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioex)
				{
					// If a load error is already propagating, this exception replaces it.
					throw new CCLRuntimeException(ioex, "closing input-stream on '" + sFilepath + "'");
				}
			}
		}

		return mRet;
	}

	/**
	 * Expects the root element to hold components, each component to hold sections, and each
	 * section to hold string elements. Any failure is wrapped in a runtime exception, and the
	 * stream is left open for the caller to close.
	 */
	public synchronized HashMap loadResourceStringMapFromCCLMessageFile(InputStream is)
	{
		HashMap mRet = new HashMap(300);
		try
		{
			Document doc = CCLXMLUtils.buildDOM(is);

			Element elemStringTable = doc.getRootElement();

			List vComps = elemStringTable.elements();

			Iterator iterComps = vComps.iterator();
			while (iterComps.hasNext())
			{
				Element elemComponent = (Element) iterComps.next();

				String sComponentName = elemComponent.attributeValue(XML_ATTR_NAME);

				List vSections = elemComponent.elements();
				Iterator iterSections = vSections.iterator();
				while (iterSections.hasNext())
				{
					Element elemSection = (Element) iterSections.next();

					String sSectionName = elemSection.attributeValue(XML_ATTR_NAME);
					String sSectionType = elemSection.attributeValue(XML_ATTR_TYPE);

					List vStrings = elemSection.elements();
					Iterator iterStrings = vStrings.iterator();
					while (iterStrings.hasNext())
					{
						Element elemString = (Element) iterStrings.next();

						String sTranslate = elemString.attributeValue(XML_ATTR_TRANSLATE);
						boolean bNotYetLocalized = false;
						if (sTranslate != null)
						{
							// Only the values "new" and "changed" mark a string as not yet
							// localized. Any other value, or no attribute, counts as localized.
							if (sTranslate.equals(XML_VALUE_TRANS_NEW) || sTranslate.equals(XML_VALUE_TRANS_CHANGED))
							{
								bNotYetLocalized = true;
							}
						}

						String sKey = elemString.attributeValue(XML_ATTR_ID);
						String sErrorCode = null;
						int nErrorCode = -1;
						// Every section must carry a type attribute, or this throws and the whole
						// load fails with a runtime exception.
						if (sSectionType.equals(XML_VALUE_TYPE_MESSAGES))
						{
							sErrorCode = elemString.attributeValue(XML_ATTR_ERRORCODE);
							boolean bErrorCodeOK = true;
							if (sErrorCode == null)
							{
								printWarningMessage(sKey, "is in a 'Message' string section but has no " + XML_ATTR_ERRORCODE + " attribute");
								bErrorCodeOK = false;
							}
							else
							{
								// Only four-character codes are parsed. Leading zeros or signs
								// pass this length test, e.g. "0999" parses to 999 and is then
								// reported as out of range.
								if (sErrorCode.length() == 4)
								{
									try
									{
										nErrorCode = Integer.parseInt(sErrorCode);
									}
									catch (Exception ex)
									{
										printWarningMessage(sKey, "has non-numeric " + XML_ATTR_ERRORCODE + " attribute: '" + sErrorCode + "'");
										bErrorCodeOK = false;
									}

									// The range check runs only when parsing succeeded, so a
									// negative code such as "-999" is reported too.
									if (bErrorCodeOK)
									{
										if (nErrorCode < 1000 || nErrorCode >= 6000)
										{
											printWarningMessage(sKey, "is in a 'Message' string section but has a non-conventional " + XML_ATTR_ERRORCODE
											    + ": '" + sErrorCode + "' (should be between 1000 and 5999)");
											bErrorCodeOK = false;
										}
									}
								}
								else
								{
									printWarningMessage(sKey, "has invalid " + XML_ATTR_ERRORCODE + " attribute: '" + sErrorCode + "'");
									bErrorCodeOK = false;
								}
							}

							if (bErrorCodeOK == false)
							{
								printWarningMessage(sKey, ": Strings in the 'Messages' type sections must have '" + XML_ATTR_ERRORCODE + "' attributes with unique 4-digit numbers.");
							}
						}

						String sValue = null;
						StringBuffer sb = new StringBuffer(512);

						// Iterate over the children of the current string element:
						for (int nIdxSegment = 0; nIdxSegment < elemString.nodeCount(); nIdxSegment++)
						{
							Node ndSegment = elemString.node(nIdxSegment);

							// Append Text or entity references directly:
							if (ndSegment.getNodeType() == Node.ENTITY_REFERENCE_NODE || ndSegment.getNodeType() == Node.TEXT_NODE)
							{
								String sSegment = ndSegment.getText();
								sb.append(sSegment);
							}
							else
								// Add parameter text bracketed by CCL param
							// identifiers:
							if (ndSegment.getNodeType() == Node.ELEMENT_NODE)
							{
								Element elemParam = (Element) ndSegment;

								String sParamName = elemParam.attributeValue(XML_ATTR_NAME);
								// A child element becomes a "{name}" placeholder. An unnamed one
								// still yields "{}" so the parameter position is kept.
								sb.append('{');
								if (sParamName != null && sParamName.length() > 0)
								{
									sb.append(sParamName);
								}
								else
								{
									printWarningMessage(sKey, "has unnamed parameter");
								}
								sb.append('}');
							}
						}

						// Strings with no id, or an empty id, are still scanned for warnings but
						// are never stored. A repeated id replaces the entry stored earlier.
						if (sKey != null && sKey.length() > 0)
						{
							sValue = sb.toString();

							// Normalize the string before it is written to the String Table property.
							sValue = normalizeString(sValue);

							CCLResource.ResourceString rs = new CCLResource.ResourceString();
							rs.setId(sKey);
							if (sSectionType.equals(XML_VALUE_TYPE_MESSAGES))
							{
								// This is -1 whenever the errorCode was missing, not four
								// characters long, or not numeric. A four-character code outside
								// 1000 to 5999 is still stored as parsed.
								rs.setErrorCode(nErrorCode);
								// The message code joins component name, section name and the raw
								// errorCode text, e.g. component "ABC", section "DEF", errorCode
								// "1234" gives "ABC-DEF-1234". The errorCode text is used even
								// when it failed validation, and "null" appears when the attribute
								// is absent.
								String sCRNMessageCode = sComponentName + "-" + sSectionName + "-" + sErrorCode;
								rs.setCRNMessageCode(sCRNMessageCode);
								// Add CRN Message code in prefix.
								sValue = sCRNMessageCode + " " + sValue;
							}

							rs.setString(sValue);

							rs.setNotYetLocalized(bNotYetLocalized);

							mRet.put(sKey, rs);
						}
					} // end while(iterStrings...)
				}
			}

		}
		catch (Exception ex)
		{
			throw new CCLRuntimeException(ex, MSG_FAILED_LOADING_INPUT_STREAM);
		}

		return mRet;
	} // end loadResourceStringMapFromCCLMessageFile().

	// normalizeString().
	// Replace any escape sequences with the string representations:
	private String normalizeString(String sIn)
	{
		String sRet = null;

		if (sIn != null)
		{
			StringBuffer sb = new StringBuffer(sIn.length() + 20);

			int nIdx = 0;
			int nIdxMax = sIn.length();

			while (nIdx < nIdxMax)
			{
				char ch = sIn.charAt(nIdx);
				if (ch != '\\')
				{
					sb.append(ch);
					nIdx++;

					continue;
				}

				// Handle backslash:
				int nIdxNext = nIdx + 1;
				if (nIdxNext >= nIdxMax)
				{
					// A lone backslash at the very end of the string is dropped rather than
					// copied.
					break;
				}

				char chNext = sIn.charAt(nIdxNext);
				switch (chNext)
				{
					case 'n':
						sb.append(CHAR_NEWLINE);
					break;
					case 'r':
						sb.append(CHAR_RETURN);
					break;
					case 't':
						sb.append(CHAR_TAB);
					break;
					default:
						// For any other escaped sequence, just drop the backslash.
							sb.append(chNext);
					break;
				}

				// Every backslash consumes two characters, so "a\\nb" becomes "a", newline, "b",
				// and "\\\\" becomes a single backslash.
				nIdx += 2;
			}

			sRet = sb.toString();
		} // end if not null in.

		return sRet;
	} // end normalizeString().



	// loadResourceStringMapFromResourceBundle().
	public synchronized HashMap loadResourceStringMapFromResourceBundle(String sResName, Locale loc, boolean bAllowAbsent)
	{
		HashMap mRet = null;

		ResourceBundle res = null;
		try
		{
			// A null locale loads the bundle for the default locale:
			try
			{
				if (loc != null)
				{
					res = ResourceBundle.getBundle(sResName, loc);
				}
				else
				{
					res = ResourceBundle.getBundle(sResName);
				}
			}
			catch (MissingResourceException ex)
			{
				// It is OK not to exist when the caller allows it.
				if (bAllowAbsent == false)
				{
					throw new CCLRuntimeException(ex, "loading resource bundle '" + sResName + "'");
				}
			}

			if (res != null)
			{
				mRet = new HashMap(3007);

				Enumeration enumKeys = res.getKeys();
				while (enumKeys.hasMoreElements())
				{
					String sKey = (String) enumKeys.nextElement();
					String sValue = res.getString(sKey);

					CCLResource.ResourceString rs = new CCLResource.ResourceString();
					// Bundle values are parsed as CCL messages, unlike file strings, which are
					// built field by field.
					rs.parseCCLMessage(sKey, sValue);
					mRet.put(sKey, rs);
				}
			}
		}
		catch (Exception ex)
		{
			// This also rewraps the runtime exception thrown above for a missing bundle.
			throw new CCLRuntimeException(ex, "loading message strings from bundle '" + sResName + "'");
		}

		return mRet;
	} // end loadResourceStringMapFromResourceBundle().



	// resolveLoadtimeParameters().
	public void resolveLoadtimeParameters(CCLResource res)
	{
		res.resolveVariables();
	}


	// removeDoubledQuotes().
	// Replace two single quotes ("''") with a single quote ("'") in every string
	// of the map.
	public void removeDoubledQuotes(HashMap mProps)
	{
		if (mProps == null)
		{
			// A null map is rejected outright instead of being treated as empty.
			throw new CCLRuntimeException("<null> map.");
		}

		try
		{
			// Iterate over the keys in the map. For each value, replace every double
			// single tick '' with a single tick '
			String sValue;
			Iterator iterKeys = mProps.keySet().iterator();
			while (iterKeys.hasNext())
			{
				String sKey = (String) iterKeys.next();
				CCLResource.ResourceString res = (CCLResource.ResourceString) mProps.get(sKey);

				// Every value in the map must be a ResourceString, or the cast above fails and is
				// wrapped below.
				sValue = res.getString();

				// Replace all; we will assume that no one will be trying to continually
				// escape single quotes inside a CCL Message String and confusing this
				// routine.
				String sNewValue = CCLStringUtils.replaceAll(sValue, "''", "'");

				res.setString(sNewValue);
			}
		}
		catch (Exception ex)
		{
			throw new CCLRuntimeException(ex, "removing doubled quotes");
		}
	}



	// ***************************************
	// Helper methods:
	// ***************************************
	// printWarningMessage().
	// Sends a warning about a string resource to the debug log.
	private void printWarningMessage(String sKey, String sMsg)
	{
		String sMsgToSend = "Resource Loader:  WARNING String '" + sKey + "' " + sMsg + ".";
		// Every resource warning is sent at debug level 40000.
		writeDebugMessage(40000, sMsgToSend);
	}

	// writeDebugMessage().
	// Note: the debug log may be <null>, so check for it first.
	private void writeDebugMessage(int nIPFLevel, String sMsg)
	{
		if (_logDebug_useWithMethodOnly != null)
		{
			_logDebug_useWithMethodOnly.debug(nIPFLevel, sMsg);
		}
	}

} // end class CCLResourceLoader.
