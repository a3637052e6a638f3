package com.norbevia.ccl4j.resource;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.html.CCLHTMLEntities;
import com.norbevia.ccl4j.logging.ICCLDebugLogging;
import com.norbevia.ccl4j.logging.ICCLLoggable;
import com.norbevia.ccl4j.logging.ICCLServiceAuditLogging;
import com.norbevia.ccl4j.message.CCLMsg;
import com.norbevia.ccl4j.message.CCLMsgInfo;
import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.util.CCLCollectionUtils;
import com.norbevia.ccl4j.util.CCLStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Represents the resources loaded for a given language and/or locale. Message resources are accessed via their <i>id</i>.
 * <p>
 * Resource-wide properties are set with <tt>setProperty(String,Object)</tt> and retrieved with <tt>getProperty(String)</tt>.
 * A given message is retrieved with <tt>getString(String)</tt>.
 * <p>
 * Load-time variables of the form <tt>${id}</tt> inside the resource strings are resolved by <tt>resolveVariables()</tt>;
 * circular references between variables are reported as errors.
 *
 * @see CCLCodeList
 */
public final class CCLResource implements ICCLResourceToLoad, ICCLLoggable {
	public static final String DEFAULT_LANGUAGE = "en";

	public static final String DEFAULT_MSG_SEPARATOR = " -- ";

	/** return a plain text message, useful when passing to an email or a system message (like an exception stack trace) */
	public static final int TEXT_MESSAGE = 1;
	/** return an html message, useful if the result is to be sent to the client for display in a browser */
	public static final int HTML_MESSAGE = 2;

	public static final int IS_SYSTEM = 1;
	public static final int IS_CLIENT = 2;

	// bitwise combinations as well...
	//

	// values representing pseudo-localization options
	//
	public static final int PSEUDO_LENGTHEN = 0x01;
	public static final int PSEUDO_UMLAUTS  = 0x02;


	private ICCLServiceAuditLogging _logService = null;

	private HashMap _mResourceStrings_DontUseDirectly = new HashMap(1017);

	private HashMap _mProperties = new HashMap(107);
	private String _sLanguageCode = null;
	private ICCLResourceManager _resMgrLoadedBy = null;
	private Locale _locale = null;

	public static class StringAlreadyPresentException extends CCLRuntimeException {
		static final long serialVersionUID = -7060263873633013110L;

		StringAlreadyPresentException(String sMsg) {
			super(sMsg);
		}
	}

	/**
	 * This class is used so that an <tt>ICCLResourceLoader</tt> instnace can save state information about its <tt>load()</tt> call.
	 * This state information can then be supplied to resource loaders for checking purposes.
	 */
	public static class LoadHandle {
		protected Locale _locale = null;
		protected long _nLastLoadedTimestamp = 0; // java timestamp

		protected boolean  _bDevelopementResourceFilepathSet = false;
		protected String _sDevelopmentResourceFilepath = null;

		protected boolean _bInstallResourceFilepathSet = false;
		protected String _sInstallResourceFilepath = null;

		/** Create new instance */
		public LoadHandle(Locale loc, long nLastLoadedTimestamp) {
			_locale = loc;
			_nLastLoadedTimestamp = nLastLoadedTimestamp;
		}

		/** Return dump-able string */
		public String toString() {
			StringBuffer sb = new StringBuffer(500);

			sb.append("[LoadHandle:");

			if (_locale != null) {
				sb.append(" locale=").append(_locale.getDisplayName());
			}

			if (_nLastLoadedTimestamp != 0) {
				sb.append(" last-loaded=").append(_nLastLoadedTimestamp);
			}

			if (_sDevelopmentResourceFilepath != null) {
				sb.append(" dev='").append(_sDevelopmentResourceFilepath).append("'");
			}

			if (_sInstallResourceFilepath != null) {
				sb.append(" inst='").append(_sInstallResourceFilepath).append("'");
			}

			sb.append("]");
			String sRet = sb.toString();
			return sRet;
		}

		/** Return locale */
		public Locale getLocale() {
			return _locale;
		}

		/** Return last load-timestamp */
		public long getLastModified() {
			return _nLastLoadedTimestamp;
		}

		public void setLastModified(long nTimestamp) {
			_nLastLoadedTimestamp = nTimestamp;
		}

		/**
		 * Sets the filepath of the resource to use if operating in development environment, and records that it has been set.
		 */
		public void setDevelopmentResourceFilepath(String s) {
			_sDevelopmentResourceFilepath = s;
			_bDevelopementResourceFilepathSet = true;
		}

		/** If no dev-path is set, then value is unreliable. */
		public String getDevelopmentResourceFilepath() {
			return _sDevelopmentResourceFilepath;
		}

		public boolean hasDeveloperResourceFilepathBeenSet() {
			return _bDevelopementResourceFilepathSet;
		}

		/**
		 * Sets internal property representing resource location on the file system, if there is one to be used, and records that
		 * it has been set.
		 */
		public void setInstallResourceFilepath(String s) {
			_sInstallResourceFilepath = s;
			_bInstallResourceFilepathSet = true;
		}

		public boolean hasInstallResourceFilepathBeenSet() {
			return _bInstallResourceFilepathSet;
		}

		/** If no install-path is set, then value is unreliable. */
		public String getInstallResourceFilepath() {
			return _sInstallResourceFilepath;
		}

	} // END OF: class LoadHandle

	private HashMap _mLoaderToHandle = new HashMap();
	/**
	 * Each loader keeps its own LoadHandle per resource, which tells it what it loaded for this
	 * resource last time.
	 */
	LoadHandle getHandleForLoader(ICCLResourceLoader ldr) {
		LoadHandle hRet = (LoadHandle) _mLoaderToHandle.get(ldr);
		return hRet;
	}
	void setHandleForLoader(ICCLResourceLoader ldr, LoadHandle h) {
		_mLoaderToHandle.put(ldr,h);
	}

	final class CCLResourceAsMap extends CCLStringUtils.ExtendedVariablesReplacementMap {
		final CCLResource _res;
		final HashMap _map;

		CCLResourceAsMap(CCLResource res) {
			// Both the super map and _map point at the live string table, not a copy, so later
			// changes show here.
			super(res._mResourceStrings_DontUseDirectly);
			_res = res;
			_map = _res._mResourceStrings_DontUseDirectly;
		}

		/** Lookup a variable. */
		public Object get(Object key) {
			String sRet = null;
			String sKey = (String) key;

			// Only a resource id is looked up through get(), which marks a missing id instead of
			// returning null; any other key is left null for the extended-variable fallback below.
			if (_res.hasResourceId(sKey)) {
				sRet = _res.get(sKey);
			}

			if (sRet == null) {
				// try for extended map variable IF base map does not contain it!
				sRet = CCLStringUtils.getExtendedVariable(sKey);
			}

			return sRet;
		} // END OF: get()

	} // END OF: class CCLResourceAsMap

	final class UnresolvedVariableException extends CCLRuntimeException {
		UnresolvedVariableException(String sMsg) {
			super(sMsg);
		}
	}

	private static boolean _bUserDefinedMark = false;
	private static String _sUserDefinedMark  = null;

	/**
	 * If enabled, every marked string gets the given user-defined mark appended to it.
	 */
	public static void setDebug_UserDefinedStringMark(boolean bDoStringMarking, String sUserDefinedMark) {
		_bUserDefinedMark = bDoStringMarking;
		_sUserDefinedMark = sUserDefinedMark;
	}

	/**
	 * If true, then every marked string resource is preceded by a prefix mark.
	 */
	private static boolean _bMarkStringResources = false;
	private static String  _sStringResourceMark = null;
	public static void setDebug_MarkStringResources(boolean bDoStringMarking, String sStringPrefixMark) {
		_bMarkStringResources = bDoStringMarking;
		_sStringResourceMark  = sStringPrefixMark;
	}

	private static String _sMissingStringResourceMark = "BAD:";
	/** Set prefix representing missing string. */
	public static void setMissingStringPrefix(String sMissingStringPrefix) {
		_sMissingStringResourceMark = sMissingStringPrefix;
	}

	/**
	 * If true, then all non-English strings have a language prefix string prepended to them.
	 */
	private static boolean _bPrefixForeignResources = false;
	public static void setDebug_LocalizationAssistance_PrefixForeignResources(boolean bPrefixForeignResources) {
		_bPrefixForeignResources = bPrefixForeignResources;
	}

	// for pseudo-translation
	//
	private static boolean _bPseudoTranslate = false;
	private static int     _nPseudoTranslateFlags    = 0;
	private static boolean _bPseudoTranslate_DoLengthen = false;
	private static boolean _bPseudoTranslate_DoUmlauts  = false;

	/**
	 * If true, then marked strings are pseudo-translated, as selected by the <tt>PSEUDO_*</tt> flags.
	 */
	public static void setDebug_LocalizationAssistance_PseudoTranslateResources(boolean bTranslate, int flags) {
		_bPseudoTranslate = bTranslate;
		_nPseudoTranslateFlags = flags;

		// break down flags to booleans
		//
		_bPseudoTranslate_DoLengthen = (_nPseudoTranslateFlags & PSEUDO_LENGTHEN) != 0;
		_bPseudoTranslate_DoUmlauts  = (_nPseudoTranslateFlags & PSEUDO_UMLAUTS) != 0;
	}

	/**
	 * If set to true, then will add a temporary represntation of the resource id with which the resource id is associated. Do
	 * not enable in any production environment!
	 */
	private static boolean _bSuffixResourceId = false;
	public static void setDebug_LocalizationAssistance_SuffixStringsWithResourceId(boolean bSuffixStringsWIthResourceId) {
		_bSuffixResourceId = bSuffixStringsWIthResourceId;
	}

	/** Represents a string in this resource. */
	public static final class ResourceString {
		/** If {@code true} then the string is marked as not yet localized. */
		private boolean    _bNotYetLocalized = false;

		/** Uniquely identifies resource string in the resource. */
		private String     _sId;
		/** The message string itself. */
		private String     _sString;

		/** The message string itself, UTF8 encoded in byte array. */
		private byte[]     _baString;

		private String     _sString_unmarked;
		private byte[]     _baString_unmarked;

		/**
		 * Error code to associate with this message. This is set if the message starts with a CRN message code.
		 */
		private int        _nErrorCode;

		/** Set to message-code string if key is in CRN message format; null if not. */
		private String     _sCRNMessageCode;

		/**
		 * Resolveed status means the replacement of all message-variables. <br>
		 * Transtiton is done via 'if' statement rather than a state-diagram-type event-boolean-conditions-state sequence.
		 */
		static final int NOT_RESOLVED   = 1;
		static final int BEING_RESOLVED = 2;
		static final int     RESOLVED   = 3;
		static final int RESOLVE_ERROR  = 4;

		/** Finite-state-machine variable. */
		int _nResolvedStatus = NOT_RESOLVED;

		/**
		 * Parses input string (from a properties file) into either a CRN MessageCode/Error-code/MUserMessage trio, or else a
		 * simple message-string. Simple splitting on spaces is used.
		 */
		void parseCCLMessage(String sKey, String sValue) {
			_sId = sKey;
			parseCCLMessageIntoResourceString(sValue, this);
		}

		/**
		 * Parses message (from a properties file) into either a CRN MessageCode/Error-code/MUserMessage trio, or else a simple
		 * message-string. Simple splitting on spaces is used.
		 */
		static void parseCCLMessageIntoResourceString(String sMessageString, ResourceString rs) {
			boolean	bMsgHasPrefix	= false;
			String	sMsgCode		= null;
			String	sMessage		= null;
			int		nErrorCode		= 0;

			if (sMessageString != null) {
				int nIdx_space    = sMessageString.indexOf(' ');
				int nIdx_dash_1 = -1;
				int nIdx_dash_2 = -1;
				String sFirstToken = null;

				// Only a first token longer than four characters, ending at the first space, is
				// checked for a message code such as "ABC-E-123".
				if (nIdx_space > 4) {
					// can split into blocks; block 1 could be [DROCTF-E-8862]
					//
					sFirstToken = sMessageString.substring(0, nIdx_space);
					nIdx_dash_1 = sFirstToken.indexOf('-');
					nIdx_dash_2 = -1;

					if (nIdx_dash_1 > -1) {
						nIdx_dash_2 = sFirstToken.indexOf('-',nIdx_dash_1+1);
					}
				}

				// Two dashes are required, and the text after the second dash must parse as an
				// int; otherwise the whole value stays a plain message with no code.
				if ((nIdx_dash_1 > -1) && (nIdx_dash_2 > -1)) {
					// sFirstToken contains an error message code as used by CRN
					//
					nErrorCode = -1;
					// In "ABC-E-123" the code is the substring after the second dash, so 123; in
					// "A-B-C-12" it is "C-12", which parses to -12.
					String sErrorCode = sFirstToken.substring(nIdx_dash_2+1);

					try {
						nErrorCode   = Integer.parseInt(sErrorCode);
						sMsgCode   = sFirstToken;
						// The message keeps its code prefix; stripMessageCode() removes it later
						// when needed.
						sMessage   = sMessageString;
						bMsgHasPrefix = true;
					} catch (NumberFormatException ex) {
						// error-code is illegal, so str is not in CRN format
					}
				}
			}

			if (bMsgHasPrefix) {
				rs._sCRNMessageCode = sMsgCode;
				rs._sString       = sMessage;
				rs._nErrorCode      = nErrorCode;
			} else {
				rs._sString       = sMessageString;
			}

		} // END OF: parseCCLMessage()

		/** Get error code. */
		int  getErrorCode() { return _nErrorCode; }
		void setErrorCode(int nErrorCode) { _nErrorCode = nErrorCode; }

		/** Gets CRN message code. */
		public String getCRNMessageCode() { return _sCRNMessageCode; }
		void setCRNMessageCode(String sCRNMessageCode) { _sCRNMessageCode = sCRNMessageCode; }

		String getId() { return _sId; }
		public void setId(String sId) {
			_sId = sId;
		}

		public String getString() { return _sString; }

		byte[] getStringBA() { return _baString; }

		public String getString_unmarked() {
			String sRet = _sString_unmarked;
			if (sRet == null) {
				sRet = _sString;
			}
			return sRet;
		}

		byte[] getStringBA_unmarked() {
			// The byte form is built lazily from the unmarked string; it stays null when no
			// unmarked string was ever saved.
			if ((_baString_unmarked == null) && (_sString_unmarked != null)) {
				_baString_unmarked = CCLStringUtils.String2UTF8ByteArray(_sString_unmarked);
			}
			byte[] baRet = _baString_unmarked;
			return baRet;
		}

		/** Sets string, and also sets the string byte array. */
		public void setString(String string) {
			// Null is stored as "", so getString() never returns null once setString() has been
			// called.
			if (string == null) {
				_sString = "";
			} else {
				_sString = string;
			}

			// The byte array is rebuilt on every set, so it matches _sString after each
			// setString().
			_baString = CCLStringUtils.String2UTF8ByteArray(_sString);
		}

		/** Sets flag indicating if string needs to be translated or not. */
		void setNotYetLocalized(boolean b) { _bNotYetLocalized = b; }
		/** Returns flag indicating if string needs to be translated or not. */
		boolean isNotYetLocalized() { return _bNotYetLocalized; }

	} // END OF: class ResourceString

	/** Create a resource */
	public CCLResource(String sLanguageCode, Locale locale, ICCLResourceManager resMgr) {
		_sLanguageCode = sLanguageCode;
		_locale        = locale;
		_resMgrLoadedBy= resMgr;
	}

	/** Return locale the resource is bound to */
	public Locale getLocale() {
		return _locale;
	}

	/** Return language-code that this resource was loaded for */
	public String getLanguageCode() {
		return _sLanguageCode;
	}

	public void setLoggers(ICCLServiceAuditLogging logService, ICCLDebugLogging logDebug) {
		_logService = logService;
	}

	/** Language codes treated as CJK languages. */
	private static final String _sCJKLanguages = "/zh/ja/ko/";

	/** Return {@code true} if loaded language is a CJK language: Chinese, Japanese, and/or Korean. */
	public boolean isCJKLanguage() {
		boolean bRet = false;
		String sLang = _sLanguageCode.toLowerCase();

		// The language part before any country ("zh" of "zh_CN") must be a whole entry of the
		// list. A null language code throws.
		if (_sCJKLanguages.indexOf("/" + sLang.split("[_-]")[0] + "/") > -1) {
			bRet = true;
		}

		return bRet;
	}

	/** Returns reference to resource manager loaded by. */
	public ICCLResourceManager getResourceManager() {
		return _resMgrLoadedBy;
	}

	/**
	 * Best used for loading <i>resource-wide</i> values.
	 */
	public synchronized void setProperty(String sName, Object value) {
		_mProperties.put(sName, value);
	}

	/**
	 * Best used for fetching <i>resource-wide</i> values.<br>
	 * Recommendation is to return read-only data structures.
	 */
	public Object getProperty(String sName) {
		return _mProperties.get(sName);
	}

	/**
	 * Returns CCLCodeList instance corresponding to parameter, or null if non-existent.
	 */
	public CCLCodeList getCodeList(String sName) {
		return (CCLCodeList) getProperty(sName);
	}

	/**
	 * Returns TEXT corresponding to the language, code list name, and code.
	 */
	public String getCodeText(String sCodeListName, String sCode) {
		CCLCodeList cl = getCodeList(sCodeListName);
		// This throws NullPointerException if no code list of that name is loaded, since
		// getCodeList() returns null.
		return cl.getText(sCode);
	}

	/**
	 * Returns Image corresponding to code list name and code, for this language.
	 */
	public String getCodeImage(String sCodeListName, String sCode) {
		CCLCodeList cl = getCodeList(sCodeListName);
		return cl.getImage(sCode);
	}

	/**
	 * Returns properties, ie the map that contains pairs of <tt>(key/Object)</tt>.
	 */
	HashMap     getProperties()         { return _mProperties; }
	HashMap     getResourceStrings()    { return _mResourceStrings_DontUseDirectly; }

	/**
	 * Adds <tt>(String,ResourceString)</tt> entry, throwing and exception if entry already exists in the resource.<br>
	 * NOTE: If an entry already exists, an exception is thrown. The other methods used for adding resources do simple replacement
	 * (if entry exists).
	 * 
	 * @see getIterator()
	 */
	public void addString(ResourceString rs) throws StringAlreadyPresentException {
		String sMsgId = rs._sId;

		// Ids must be unique here; replaceString() allows overwriting.
		if (getResourceStrings().containsKey(sMsgId)) {
			throw new StringAlreadyPresentException("key already in resource: '" + sMsgId + "'");
		}

		getResourceStrings().put(sMsgId, rs); // add string to resource
	}

	/**
	 * Replaces <tt>(String,ResourceString)</tt> entry. Regardless of whether entry exists or not, new string becomes current <i>value</i>
	 * associated with specified id <i>key</i>.<br>
	 * 
	 * @see getIterator()
	 */
	public void replaceString(ResourceString rs) {
		String sMsgId = rs._sId;

		getResourceStrings().put(sMsgId, rs);
	}


	/**
	 * Iterates through the ids of the strings in resource.
	 */
	public Iterator getIterator() {
		Iterator iterRet = _mResourceStrings_DontUseDirectly.keySet().iterator();
		return iterRet;
	}

	public ResourceString getResourceString(String sMsgCode) {
		ResourceString rs = (ResourceString) _mResourceStrings_DontUseDirectly.get(sMsgCode);
		return rs;
	}

	public ResourceString getString(String sMsgCode) {
		ResourceString rs = (ResourceString) _mResourceStrings_DontUseDirectly.get(sMsgCode);
		return rs;
	}

	/**
	 * Returns the CRN message code of the resource string, or null if there is none.
	 */
	public String getMessageNumber(String sMsgCode) {
		String sRet = null;
		ResourceString rs = getResourceString(sMsgCode);
		if (rs != null) {
			sRet = rs.getCRNMessageCode();
		}
		return sRet;
	}

	public boolean hasResourceId(String sResId) {
		boolean bRet = _mResourceStrings_DontUseDirectly.containsKey(sResId);
		return bRet;
	}

	/** Fetches resource string from table; if not present substitutes marked resource. */
	public byte[] getBA(String sMsgCode) {
		byte[] baRet = null;
		ResourceString rs = getResourceString(sMsgCode);

		if (rs == null) {
			// The same missing-string mark as _getString(), so byte and String lookups agree for
			// unknown ids.
			String sRet = _sMissingStringResourceMark + sMsgCode;
			baRet = CCLStringUtils.String2UTF8ByteArray(sRet);
		} else {
			baRet = rs.getStringBA();
		}

		return baRet;
	}


	// Simple methods to allow fetching message from a resource.
	// ==================================================================================
	//
	/** Fetches resource string from table; if not present substitutes marked resource. */
	public String get(String sMsgCode) {
		List vParams = null;
		String sValue = _getString(sMsgCode, vParams, TEXT_MESSAGE);
		return sValue;
	}

	/**
	 * Fetches resource string from table; if not present substitutes marked resource. Lets caller specify if message shall be
	 * delivered as text or html.
	 */
	public String get(String sMsgCode, int nType) {
		List vParams = null;
		String sValue = _getString(sMsgCode, vParams, nType);
		return sValue;
	}

	public String get(String sMsgCode, CCLMsgParam[] aParams) {
		String sRet = null;
		List vParams = null;

		if (aParams != null) {
			vParams = Arrays.asList(aParams);
		}

		sRet = _getString(sMsgCode, vParams, TEXT_MESSAGE);
		return sRet;
	}

	public String get(String sMsgCode, CCLMsgParam param1) {
		String sRet = null;
		ArrayList vParams = new ArrayList();

		if (param1 != null) {
			vParams.add(param1);
		}

		sRet = _getString(sMsgCode, vParams, TEXT_MESSAGE);
		return sRet;
	}

	public String get(String sMsgCode, CCLMsgParam param1, CCLMsgParam param2) {
		String sRet = null;
		ArrayList vParams = new ArrayList();

		if (param1 != null) {
			vParams.add(param1);
		}
		if (param2 != null) {
			vParams.add(param2);
		}

		sRet = _getString(sMsgCode, vParams, TEXT_MESSAGE);
		return sRet;
	}

	/** Resolve an error-code to a string. Does NOT apply rules about visibility to client! */
	public String get(int errorCode) {
		// This builds "CMM-42: " plus the text of "error.42", or the missing-string mark when that
		// id is absent.
		return "CMM-" + errorCode + ": " + get("error." + errorCode);
	}

	/**
	 * Returnd plain-text message strings for all messages in mi visible on client. Does NOT make use of <tt>get(CCLMsgInfo)</tt>
	 * method, thereby avoiding any preset filtering.
	 */
	public ArrayList getStrings(CCLMsgInfo mi) {
		return getStrings(mi, TEXT_MESSAGE);
	}

	/**
	 * Returnd message strings for all messages in mi visible on client. Lets caller indicate if message is being used for html
	 * display.<br>
	 * DO NOT USE <tt>get(CCLMsgInfo)</tt> method- this preset filtering is not desired.<br>
	 * Returned ArrayList instnace is ALWAYS non-null; if there is nothing to return, the return collection is empty. The
	 * mi.getMessages() ArrayList is traversed in reverse.
	 */
	public ArrayList getStrings(CCLMsgInfo mi, int nType) {
		return getStrings(mi, nType, IS_CLIENT);
	}


	/**
	 * Returnd message strings for all messages in mi visible on client. Lets caller indicate if message is being used for html
	 * display, and to indicate if system or client messages or both are to be returned.<br>
	 * DO NOT USE <tt>get(CCLMsgInfo)</tt> method- this preset filtering is not desired.<br>
	 * Returned ArrayList instnace is ALWAYS non-null; if there is nothing to return, the return collection is empty. The
	 * mi.getMessages() ArrayList is traversed in reverse.
	 */
	public ArrayList getStrings(CCLMsgInfo mi, int nType, int typeSelectionFlags) {
		ArrayList vMsgs = null;
		ArrayList vStrings = new ArrayList();

		if (mi != null) {
			vMsgs = mi.getMessages();

			if (vMsgs != null) {
				// Messages are read in reverse, so the newest added comes out first.
				for (int i = (vMsgs.size() - 1); i >= 0; i--) {
					CCLMsg msg = (CCLMsg) vMsgs.get(i);

					// Through && binding tighter than ||, a message gets in if it is selected as
					// client and presentable, or as a system message, or as a text message when
					// system messages are asked for.
					if (((typeSelectionFlags & IS_CLIENT) != 0)
							&& (msg.isClientMessage() && ((!msg.isTextMessage()) || msg.isPresentableMessage()))
							|| (((typeSelectionFlags & IS_SYSTEM) != 0) && msg.isSystemMessage())
							|| (((typeSelectionFlags & IS_SYSTEM) != 0) && msg.isTextMessage())) {
						// Text messages carry their text directly and need no resource lookup.
						if (msg.isTextMessage()) {
							String sText = msg.getText();

							if (nType == HTML_MESSAGE) {
								sText = resolveHTMLMarkup(sText);
							}

							vStrings.add(sText);
						} else {
							String sText = get(msg, nType);
							vStrings.add(sText);
						}

					} // END OF: // must surface this message
				} // END OF: loop traverses messages in reverse
				} // END OF: if: have some messages to process
		} // END OF: if: no null parameter

		return vStrings;
	}

	// Methods dealing with CCLMsgInfo and CCLMsg instances.
	// ==================================================================================
	//

	/**
	 * Returns plain-text message string consisting of all messages visible on client, from mi. Messages are separated by
	 * <tt> -- </tt>.<br>
	 * Can return null if there were no strings matching the message criteria.
	 */
	public String get(CCLMsgInfo mi) {
		String sRet = get(mi, DEFAULT_MSG_SEPARATOR, TEXT_MESSAGE);
		return sRet;
	}

	/**
	 * Returns plain-text message string consisting of all messages visible on client, from mi. The message separator is
	 * specified by the caller.
	 * <p>
	 * Can return null if there were no strings matching the message criteria.
	 */
	public String get(CCLMsgInfo mi, String sSep) {
		return get(mi, sSep, TEXT_MESSAGE);
	}

	/** Returns string consisting of all messages, with separator. */
	public String get(CCLMsgInfo mi, String sSeparator_param, int nType) {
		String sRet = null;

		String sSeparator = sSeparator_param;
		if (sSeparator == null) {
			sSeparator = DEFAULT_MSG_SEPARATOR;
		}

		// The strings are always built as TEXT_MESSAGE, and HTML markup is applied once to the
		// joined result, which also covers the separator.
		ArrayList vStrings = getStrings(mi, TEXT_MESSAGE);

		if ((vStrings != null) && (vStrings.size() > 0)) {
			StringBuffer sb = new StringBuffer(1024);
			int nLen = vStrings.size();

			for (int i = 0; i < nLen; i++) {
				String sMsg = (String) vStrings.get(i);

				sb.append(sMsg);
				if (i < (nLen - 1)) {
					sb.append(sSeparator);
				}
			}

			sRet = sb.toString();
		} // END OF: if: any strings to append

		// This returns null when no message matched; resolveHTMLMarkup passes null through.
		if (nType == HTML_MESSAGE) {
			sRet = resolveHTMLMarkup(sRet);
		}

		return sRet;
	}

	// Methods dealing with CCLMsg instances: do NOT filter messages; DO LOOKUP THE STRING NO MATTER WHAT.
	// ==================================================================================
	//
	/** Looks up text message corresponing to msg. CALLER BEWARE: filtering by GUI WILL NOT BE DONE! */
	public String get(CCLMsg msg) {
		return get(msg, TEXT_MESSAGE);
	}

	/** Looks up text message corresponing to msg. CALLER BEWARE: filtering by GUI WILL NOT BE DONE! */
	public String get(CCLMsg msg, int nType) {
		String sMsgCode = msg.getMsgCode();
		ArrayList vParams = msg.getParams();
		return _getString(sMsgCode, vParams, nType);
	}

	public String getString_unmarked(String sMsgCode) {
		String sRet = null;
		ResourceString rs = getResourceString(sMsgCode);

		if (rs != null) {
			sRet = rs.getString_unmarked();
		}

		return sRet;
	}

	private String _getString(String sMsgCode, List vParams, int nType) {
		String sRet = null;
		String sResString = null;

		try {
			if (sMsgCode == null) {
				// A null key is not checked against the missing-string prefix, so it always
				// returns this literal text.
				sRet = "BAD:<null>-key";
			} else {
				// First get the string from the resource
				ResourceString rs = getResourceString(sMsgCode);

				if (rs == null) {
					sRet = _sMissingStringResourceMark + sMsgCode;
				} else {
					sResString = rs._sString;

					if ((vParams == null) || (vParams.size() == 0)) {
						sRet = sResString;
					} else {
						int nMax = vParams.size();

						HashMap mParams = new HashMap(nMax * 2); // mParams: [key=String(param-name)
																	// value=CCLMsgParam]

						for (int i = 0; i < nMax; i++) {
							CCLMsgParam p = (CCLMsgParam) vParams.get(i);
							String sName = p.getName();

							// If two parameters share a name, the later one wins.
							mParams.put(sName, p);
						}

						StringBuffer sbOutput = null;
						// Now take the message string from resource and move over the input
						// characters to the output string,
						// copying characters by value, but processing out any parameters their
						// values.
						String sIn = sResString;
						sbOutput = new StringBuffer(512);
						int nInputLen = sIn.length();
						for (int nInputIdxChar = 0; nInputIdxChar < nInputLen; nInputIdxChar++) {
							char chText = sIn.charAt(nInputIdxChar);

							// Parameters are written as {name}; the text inside the braces is the
							// key into mParams. A '{' with no matching '}' stops output, so the
							// rest of the message is dropped.
							if (chText == '{') {
								// A parameter is beginning
								StringBuffer sbParamName = new StringBuffer(50);
								boolean bHaveAName = false;
								for (nInputIdxChar++; nInputIdxChar < nInputLen; nInputIdxChar++) {
									char chParamName = sIn.charAt(nInputIdxChar);
									if (chParamName == '}') {
										bHaveAName = true;
										break; // end of parameter, so end of loop
									} else {
										sbParamName.append(chParamName);
									}
								}

								if (!bHaveAName) {
									// just exit (something is wrong with the message) even if we
									// don't leave parameter
									// this is a localization error and so it should be corrected
									// immeditaely !
									// If we don't break out we could get an out-of-bounds
									// exception on following indexing!
									break;
								}

								String sParamName = sbParamName.toString();

								CCLMsgParam param = (CCLMsgParam) mParams.get(sParamName);

								if (param == null) {
									sbOutput.append("***ERROR: no resource '").append(sParamName).append("'***");
								} else {
									String sParamValue = null;

									if (param.valueIsText()) { // value is inserted as is, without lookup
										sParamValue = param.getValueAsString(_locale);
									} else {
										// parameter value is a resource id to look up
										sParamValue = get(param.getValueAsString(_locale));
									} // END IF: else for if(value is text)

									if (sParamValue != null) {
										sbOutput.append(sParamValue);
									}
								}

							} else {
								sbOutput.append(chText);
							}
						} // END OF: for: output is built by brute force

						sRet = sbOutput.toString();
					} // END OF: else parameter values
				} // END OF: else string resource string is present
			} // END OF: msg-code is given

			if (nType == HTML_MESSAGE) {
				sRet = resolveHTMLMarkup(sRet);
			}

			return sRet;
		} catch (Exception ex) {
			// Any failure, including a null parameter in the list or a non-CCLMsgParam element, is
			// wrapped with the code and raw text so the bad resource can be found.
			throw new CCLRuntimeException(ex, "translating msg code=" + sMsgCode + " text='" + sResString + "'");
		}
	}

	/**
	 * Removes message-number from string if necessary. If message code matches prefix, then gobble it up.
	 */
	public static String stripMessageCode(String sMessageNumber, String sMessage) {
		if ((sMessage != null) && (sMessageNumber != null)) {
			// We want to strip off a message code if it is present in the message
			// e.g. "HRSNTF-E-8876 Notification event failed", "HR-IAS-E-008636 Invalid system
			// credential", "AddRpt-E-017029 No Columns have been Specified",...
			String sMessageReturn = sMessage;

			// Strip off any prepended string-resource identifier, if necessary.
			String sMessagePrefix = null;
			if (_bMarkStringResources && sMessage.startsWith(_sStringResourceMark)) {
				// markString() writes the marker, then "*" for a string pending change, then an
				// optional two-letter language code and ':'; all of that is the prefix.
				int nMarkLen = _sStringResourceMark.length() + (sMessage.startsWith("*", _sStringResourceMark.length()) ? 1 : 0);
				if ((sMessage.length() > nMarkLen + 2) && (sMessage.charAt(nMarkLen + 2) == ':')) {
					// has both prefix and language-type prefix
					sMessagePrefix = sMessage.substring(0, nMarkLen + 3);
					sMessage = sMessage.substring(nMarkLen + 3);
				} else {
					sMessagePrefix = sMessage.substring(0, nMarkLen);
					sMessage = sMessage.substring(nMarkLen);
				}
			}// END OF: if: if we are stripping off the prefix-mark

			// Now check for a message number that looks similar to DMMDL-E-101102, AMLDL-W-001298,
			// ASDFASDSF-E-XXX, etc
			// It could be just a simple message that happens to start with the same letters-
			// "DMMDL Data Manager Data Loader",
			if (sMessage != null && sMessage.startsWith(sMessageNumber)) {
				// remove message number to get the true message string
				sMessageReturn = sMessage.substring(sMessageNumber.length() + 1);
				// if necessary, we need to re-prepend any string-resource prefix mark
				if (sMessagePrefix != null) {
					sMessageReturn = sMessagePrefix + sMessageReturn;
				}
			}

			return sMessageReturn;
		} else {
			return sMessage;
		}
	}

	public void resolveVariables() {
		try {
			HashMap mProps = getResourceStrings();
			Set setEntries = mProps.entrySet();

			Iterator iterEntries = setEntries.iterator();
			Iterator iterKeys = null;

			// Set all resstrings to unresolved
			while (iterEntries.hasNext()) {
				Map.Entry entry = (Map.Entry) iterEntries.next();
				ResourceString rs = (ResourceString) entry.getValue();
				// Every string is reset first, so a second call resolves again from the current
				// values.
				rs._nResolvedStatus = ResourceString.NOT_RESOLVED;
			}

			// Now do the resolution
			Set setKeys = mProps.keySet(); // gets ALL keys, not just String ones
			// Keys are resolved in sorted order so the log output is stable; the BEING_RESOLVED
			// state makes each result independent of that order.
			ArrayList vKeys = CCLCollectionUtils.getSortedList(setKeys);
			iterKeys = vKeys.iterator();

			while (iterKeys.hasNext()) {
				// every key should be paired with a ResourceString !
				String sKey = (String) iterKeys.next();

				ResourceString resString = (ResourceString) mProps.get(sKey);
				try {
					// A string already resolved as a reference from an earlier key is not
					// resolved again; the states are the ones replaceVariablesOrReturnNull uses.
					if (resString._nResolvedStatus == ResourceString.NOT_RESOLVED) {
						resString._nResolvedStatus = ResourceString.BEING_RESOLVED;
						resolveResString(resString);
						resString._nResolvedStatus = ResourceString.RESOLVED;
					}
				} catch (Exception ex) {
					resString._nResolvedStatus = ResourceString.RESOLVE_ERROR;
					// A failure in one key is logged and the loop goes on with the other keys;
					// before setLoggers() it goes to standard error.
					if (_logService != null) {
						_logService.errorText("problem when resolving load-time variables", ex);
					} else {
						reportLoadtimeError("problem when resolving load-time variables: " + ex.getMessage());
					}
				}
			}

			return;

		} catch (Exception ex) {
			throw new CCLRuntimeException(ex, "resolving loadtime variables");
		}
	}

	private void resolveResString(ResourceString resString) {
		String sValue = resString.getString();
		String sValueWithReplacements = replaceVariables(sValue);
		resString.setString(sValueWithReplacements);
	}

	private String markString(String sIn, String sMarker, boolean bPendingChange, String sMsgCode) {
		String sOut = sIn;

		if (sMarker == null) {
			sMarker = _sStringResourceMark;
		}

		// The order of these steps sets the final layout. For a "de" string pending change with
		// mark "#": "#*de:text", then any pseudo-translation, user mark and " -- id" suffix.
		if (_bPrefixForeignResources && (!_sLanguageCode.equalsIgnoreCase(DEFAULT_LANGUAGE))) {
			sOut = _sLanguageCode + ":" + sOut;
		}

		if (bPendingChange) {
			sOut = "*" + sOut;
		}

		if (_bMarkStringResources) {
			sOut = sMarker + sOut;
		}

		if (_bPseudoTranslate) {
			sOut = pseudoTranslate(sOut);
		}

		if (_bUserDefinedMark) {
			sOut = sOut + _sUserDefinedMark;
		}

		if (_bSuffixResourceId) {
			// The id suffix is always the last thing added, so it survives every other marking.
			sOut = sOut + " -- ";
			sOut = sOut + sMsgCode;
		}

		return sOut;
	}

	static String replaceMarker(String sIn, String sMarker) {
		String sRet = sIn;

		// Only the current global mark is swapped, and only at the very start of the string.
		if ((_sStringResourceMark != null) && (sIn != null) && (sIn.length() > 0)) {
			if (sIn.startsWith(_sStringResourceMark)) {
				sRet = sMarker + sIn.substring(_sStringResourceMark.length());
			}
		}

		return sRet;
	}

	private void markString(ResourceString resStr) {
		String sMsgCode = resStr.getId();

		//
		// KEEP THE ORDER OF THESE CALLS CORRECT.
		//
		String sString = resStr._sString;
		// The unmarked copy must be saved before marking overwrites _sString; if markStrings()
		// runs twice, the unmarked copy picks up the first marking.
		resStr._sString_unmarked = sString;
		// Clear the cached byte array so getStringBA_unmarked() rebuilds it from the new unmarked
		// string.
		resStr._baString_unmarked = null;

		if (sString != null) {
			sString = markString(sString, _sStringResourceMark, resStr._bNotYetLocalized, sMsgCode);
			// setString() keeps _baString in step, so getBA() gives the marked bytes too.
			resStr.setString(sString);
		}
	}

	/** Marks all strings in the resource, keeping their unmarked values. */
	void markStrings() {
		Iterator iter = getIterator();
		while (iter.hasNext()) {
			String sId = (String) iter.next();
			ResourceString resStr = getResourceString(sId);
			markString(resStr);
		} // END OF: traverse strings in resource
	}

	/**
	 * Allow substitution of variables in a resource-string's constant value. Format will be <tt>${var-name}</tt>.
	 * Returns the input if there was nothing to replace.
	 */
	public String replaceVariables(String sIn) {
		String sRet = replaceVariablesOrReturnNull(sIn);

		if (sRet == null) {
			sRet = sIn;
		}

		return sRet;
	}

	/**
	 * Like <tt>replaceVariables(String)</tt>, but a leading string-resource mark in substituted values is replaced by the given
	 * marker. If desired, can also replace all single-quotes with paired single-quotes in substituted values.
	 *
	 * @see replaceVariables(String)
	 */
	public String replaceVariables(String sIn, boolean bDoubleAnySingleQuotes, String sMarker) {
		String sRet = replaceVariablesOrReturnNull(sIn, bDoubleAnySingleQuotes, sMarker);

		if (sRet == null) {
			sRet = sIn;
		}

		return sRet;
	}

	/**
	 * Allow substitution of variables in a resource-string's constant value. Format will be <tt>${var-name}</tt>.
	 * Returns null if there was nothing to replace.
	 */
	public String replaceVariablesOrReturnNull(String sIn) {
		return replaceVariablesOrReturnNull(sIn,false, null);
	}

	/**
	 * Like <tt>replaceVariablesOrReturnNull(String)</tt>, but a leading string-resource mark in substituted values is replaced by
	 * the given marker. If desired, can also replace all single-quotes with paired single-quotes in substituted values.
	 *
	 * @see replaceVariablesOrReturnNull(String)
	 */
	public String replaceVariablesOrReturnNull(String sIn, boolean bDoubleAnySingleQuotes, String sMarker) {
		String sOut = null;

		if ((sIn != null) && (sIn.length() > 0)) {
			try {
				int nVariableStart = -1;
				int nIdx_start = 0;
				int nIdx_param_start = -1;

				// IF THE CHARS ${ ARE PRESENT, TRY TO REPLACE VARIABLES...
				// Special checking needed to allow legitimate use of starting chars '{', as only
				// contexts
				// that start with the char-pair "${" will, by conventeion, be read as
				// message-variables.
				nIdx_param_start = sIn.indexOf("${", nIdx_start);

				if (nIdx_param_start > -1) {
					// The size is a guess for the capacity; StringBuffer grows if the
					// substitutions are longer.
					StringBuffer sb = new StringBuffer(sIn.length() * 2);

					while (true) {
						if (nIdx_param_start == -1) {
							// if there are no more '${' sequences, then just append the remainder
							// of the string and exit
							sb.append(sIn.substring(nIdx_start));
							break; // ********BREAKOUT OF WHILE TRUE LOOP*******
						}

						// The closing brace is searched from the "${" on, so the key is the text
						// up to the first '}'; a missing '}' reports an error and drops the rest
						// of the input.
						int nIdx_param_end = sIn.indexOf('}', nIdx_param_start);

						if (nIdx_param_end == -1) {
							reportLoadtimeError("Missing closing } in string='" + sIn);

							break; // ********BREAKOUT OF WHILE TRUE LOOP*******
						}

						String sPrefix = sIn.substring(nIdx_start, nIdx_param_start);
						sb.append(sPrefix);

						nVariableStart = nIdx_param_start;
						nIdx_start = nIdx_param_end + 1;

						String sParamKey = sIn.substring(nIdx_param_start + 2, nIdx_param_end);

						try {
							// "${uXXXX}" is read as a single UTF-16 char from four hex digits, so
							// "${u0041}" becomes 'A', unless a resource has that id. Other keys
							// of that form, with bad hex, fall into the outer catch and fail the
							// whole string.
							if ((sParamKey.charAt(0) == 'u') && (sParamKey.length() == 5) && !hasResourceId(sParamKey)) {
								String sUniChar = sParamKey.substring(1);

								char ch = (char) Integer.parseInt(sUniChar, 16);

								sb.append(ch);
							} else {
								ResourceString	resString = getResourceString(sParamKey);

								// Resolve any load-time variables immediately !
								if (resString != null) {
									// This state machine catches cycles: a string still in
									// BEING_RESOLVED that is met again means a chain of ${...}
									// references leads back to itself.
									if ((resString._nResolvedStatus == ResourceString.RESOLVED) || (resString._nResolvedStatus == ResourceString.RESOLVE_ERROR)) {
										// resolution already done
										//
									}
									else if (resString._nResolvedStatus == ResourceString.BEING_RESOLVED) {
										throw new UnresolvedVariableException("variable '" + sParamKey + "' has a circular reference to other variables");
									}
									else if (resString._nResolvedStatus == ResourceString.NOT_RESOLVED) {
										try {
											// Set before recursing, so a reference back to this
											// string throws instead of recursing forever.
											resString._nResolvedStatus = ResourceString.BEING_RESOLVED;
											resolveResString(resString);
										}
										catch (Exception ex) {
											// A failed string is marked RESOLVE_ERROR so later
											// references reuse its partly resolved text and do not
											// retry it.
											resString._nResolvedStatus = ResourceString.RESOLVE_ERROR;
											throw ex;
										}
										finally {
											if (resString._nResolvedStatus != ResourceString.RESOLVE_ERROR) {
												resString._nResolvedStatus  = ResourceString.RESOLVED;
											}
										} //END OF: try/finally
									} // END IF: if-elseif-else for resolution status
									else {
										throw new CCLRuntimeException("invalid resolve-status='" + resString._nResolvedStatus);
									}

									// Trim all leading/trailing spaces off substition value
									String sNewValue = resString.getString();
									// The substituted value is trimmed, so spaces around a
									// referenced string never reach the output.
									sNewValue = sNewValue.trim();

									if (sMarker != null) {
										sNewValue = replaceMarker(sNewValue, sMarker);
									} //END OF: if optional marker

									if (bDoubleAnySingleQuotes) {
										// Doubling quotes keeps the substituted text literal in
										// MessageFormat-style patterns, so "it's" becomes "it''s".
										sNewValue = CCLStringUtils.replaceAll(sNewValue, "'", "''");
									}

									if (sNewValue != null) {
										sb.append(sNewValue);
									}
								} else {
									// not a resource id, so try it as an HTML entity name
									char	ch = 0;
									try {
										// The key was not a resource id, so try it as an HTML
										// entity name; a zero char counts as not found and is
										// reported as an error, but substitution carries on.
										ch = CCLHTMLEntities.getCharForHTMLEntity(sParamKey);
										sb.append(ch);
									} catch (Exception ex) {
										// do nothing
									}

									if (ch == 0) {
										// was not an HTML-entity
										//
										reportLoadtimeError("Did not find value for resource id='" + sParamKey
												+ "' substituted into string='" + sIn + "'"
												+ " for language code='" + _sLanguageCode + "'");
									} // END IF: was not an HTML-entity
								} // END OF: else

							}
						} catch (Exception ex) {
							throw new CCLRuntimeException(ex,
									"substituting variable '" + sParamKey + "' at char " + nVariableStart + " value='" + sIn + "'");
						}

						// Scanning resumes after the '}', so a "${" that a substituted value
						// brings in is not expanded again in this pass.
						nIdx_param_start = sIn.indexOf("${", nIdx_start);
					}

					sOut = sb.toString();
				} // END OF: if there may be property references to replace
			} catch (Exception ex) {
				throw new CCLRuntimeException(ex,
						"replacing variables in string=" + sIn);
			}
		}

		return sOut;
	} // END OF: replaceVariables()

	/**
	 * Resolve smething surrounded by square brackets into HTML equivalent; a backslash escapes the following character.
	 * <p>
	 * Returns null if the input is null.
	 */
	public static String resolveHTMLMarkup(String sIn) {
		String sRet = sIn;
		int nLen = 0;

		if (sIn != null) {
			nLen = sIn.length();

			if (sIn.length() > 0) {
				char chThis    = 0;
				char chNext    = 0;
				int nLenMinusOne = nLen - 1;
				StringBuffer sb  = new StringBuffer(nLen);

				for (int i = 0; i < nLen; i++) {
					chThis = sIn.charAt(i);

					if (i < nLenMinusOne) {
						chNext = sIn.charAt(i + 1);
					} else {
						chNext = 0;
					}

					// A backslash puts the next char out as it is, so "\[" gives a literal '['. A
					// trailing backslash appends a zero char.
					if (chThis == '\\') {
						// Escape char found so just skip it and add the next characters.
						sb.append(chNext);
						i++;
					} else if (chThis == '[') {
						sb.append('<');
					} else if (chThis == ']') {
						sb.append('>');
					} else {
						sb.append(chThis);
					}
				}

				sRet = sb.toString();
			} // END OF: if(non-empty string detected)
		} // END OF: if(non-null string detected)

		return sRet;
	}

	/**
	 * Similar to approach of marking strings, but here we can size-up with extra length.
	 *
	 * @param sIn
	 *        String to pseudo-translate
	 * @return
	 *         translated string
	 */
	private String pseudoTranslate(String sIn) {
		String sOut = sIn;
		if (sIn != null) {
			char chEmDash = 0x2014;
			char chComplicatedChinese = 0x9f66;

			char chOpen  = '(';
			char chClose = ')';

			char chPad   = chEmDash;

			int nOrigLen = sIn.length();
			int nNewLen  = nOrigLen;

			if (_bPseudoTranslate_DoLengthen) {
				// Lengthening pads to 1.4 times the length in chars; a 10-char string is padded to
				// 14 chars plus the closing marker chars.
				nNewLen = (int)(nOrigLen * 1.4);
			}

			StringBuffer sb = new StringBuffer(nNewLen * 2);

			if (_bPseudoTranslate_DoLengthen) {
				sb.append(chOpen).append(chPad);
			}

			boolean bFlushing = false;

			int nLen = sIn.length();
			for (int nIdx = 0; (nIdx < nLen); nIdx++) {
				char ch = sIn.charAt(nIdx);

				if (_bPseudoTranslate_DoUmlauts) {
					// Text between '{' and '}' is left as it is so that {param} names still match
					// in _getString().
					if (ch == '{') {
						bFlushing = true;
					} else if (bFlushing && (ch == '}')) {
						bFlushing = false;
					}

					if (!bFlushing) {
						switch (ch) {
							case 'a':
								ch = 0xe4;
								break;

							case 'e':
								ch = 0xeb;
								break;

							case 'i':
								ch = 0xef;
								break;

							case 'o':
								ch = 0xf6;
								break;

							case 'u':
								ch = 0xfc;
								break;

							case 'A':
								ch = 0xc5;
								break;

							case 'E':
								ch = 0xcb;
								break;

							case 'I':
								ch = 0xcf;
								break;

							case 'O':
								ch = 0xd6;
								break;

							case 'U':
								ch = 0xdc;
								break;

							default:
								// do nothing
								break;
						}
					} // END OF: if(not flushing)
				} // END OF: if(doing umblauts)

				sb.append(ch);
			}

			if (_bPseudoTranslate_DoLengthen) {
				// The opening "(" and pad count toward the target length. The final pad, the wide
				// char and ")" always make the result at least three chars longer.
				while (sb.length() < (nNewLen - 1)) {
					sb.append(chPad);
				}

				sb.append(chPad);
				sb.append(chComplicatedChinese);
				sb.append(chClose);
			}

			sOut = sb.toString();
		} // END OF: if(any non-null string to pseudo-translate)

		return sOut;
	}

	/**
	 * Creates message to log. Write to system-err if logging facility is not yet available, otherwise delegates message to
	 * logging facility.
	 */
	private void reportLoadtimeError(String sMsg) {
		// Before setLoggers() is called there is no logger, so errors go to standard error, framed
		// by marker lines to be easy to see.
		if (_logService != null) {
			_logService.errorText("Resource loader: ERROR: " + sMsg);
		} else {
			String sMarkerLine = "=======================================================";
			System.err.println(sMarkerLine);
			System.err.println(sMarkerLine);
			System.err.println(sMarkerLine);
			System.err.println("Resource loader: ERROR: " + sMsg);
			System.err.println(sMarkerLine);
			System.err.println(sMarkerLine);
			System.err.println(sMarkerLine);
		} // END OF: else
	}

} // END OF: class CCLResource
