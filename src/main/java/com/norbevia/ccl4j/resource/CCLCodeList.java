package com.norbevia.ccl4j.resource;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

//==================================================================================================
// PURPOSE: Code list support. Code lists are used to support values like "text" (varies by language) 
//          and "image" (doesn't vary by language). Code lists are logically like "master-detail"
//          tables, where the code value (a primary key in some sense) maps to one or more columns
//          holding other values.
//==================================================================================================
public final class CCLCodeList
{
	
	//**************************************************************************************************
	// code list dictionary: individual code values.
	// The CodeValue class is special. It represents the code value (e.g. "USA"). This code value
	// resolves to a text value (e.g. "United States") and an image value (e.g. "/norbevia/ccl4j/images
	// /geo/usa.png").
	//
	public class CodeValue
	{
	    /**
	     * Fields are read directly by CCLCodeList and its comparators, bypassing the getters.
	     */
	    private String _sCode;
	    private String _sText;
	    private String _sImage;
	    private int    _nSort;

	    public CodeValue(String sCode,String sText,String sImage,int nSort)
		{
	        init(sCode,sText,sImage,nSort);
		}
	    
	    public CodeValue(String sCode,String sText)
	    {
	        // -1 is the sort value for entries added without one; under SORT_EXPLICIT they all
	        // compare equal to each other.
	        init(sCode,sText,null,-1);
	    }
	    
	    private void init(String sCode,String sText,String sImage,int nSort)
		{
	        _sCode  = sCode;
	        _sText  = sText;
	        _sImage = sImage;
	        _nSort  = nSort;
		}
		
		public String getCode()
		{
		    return _sCode;
		}

		public String getText()
		{
		    return _sText;
		}
		
		public String getImage()
		{
		    return _sImage;
		}

		public int getSort()
		{
		    return _nSort;
		}
	} // inner class CodeValue
	
	
	
	//**************************************************************************************************
	// Data.
	//
	private String   _sCodeListName = null;
	/**
	 * Package-visible and only stored here.
	 */
	Object           _loaded_by     = null;
	public final static int SORT_AS_IS   = 1;
	public final static int SORT_BY_TEXT = 2;
	public final static int SORT_EXPLICIT = 3;
    private Locale   _locale;
    /**
     * Keeps every add in insertion order, duplicates included; the map below keeps only the last
     * value per code.
     */
    private ArrayList _vCodeValues = new ArrayList(20);
    
    //
    // Cached copy of the code values sorted by text (built on demand).
    //
    private ArrayList   _vCodeValues_byText = null;
    
    //
    // Ditto sorting by sort-value.
    //
    private ArrayList   _vCodeValues_bySort = null;
    
    //
    // Need quick look-up within a code list. By using a hashmap, we can quickly
    // locate values based on the code.
    //
    private HashMap  _mCodeValues = new HashMap(107);
	
    
	
	//**************************************************************************************************
	// Constructors.
	//
	
	private CCLCodeList()
	{
		; // nop
	}
	

	public CCLCodeList(Object loaded_by,String sName,Locale locale) 
	{
		_loaded_by     = loaded_by;
        _locale        = locale;
        _sCodeListName = sName;
	}
	
	
	
	//**************************************************************************************************
	// Methods
	//

	
    //
    // iterator(): returns an iterator, useful if we want to traverse an entire code list. Note that
    // the order we return is not guaranteed except as in HashMap.values() (not sorted, whatever 
    // order works best for HashMap).
    //
	public Iterator iterator()
	{
	    // Because the map keeps one value per code, this iteration can see fewer entries than
	    // getList() when a code was added twice.
	    return _mCodeValues.values().iterator();
	}
	
	
	
    //
    // addCodeValue(): add new (code,text) to code list. Since code lists may be sorted differently
    // if/when needed, make sure any cached lists get cleared in case data was updated.
    //
	public void addCodeValue(String sCode,String sText,String sImage,int nSort)
	{
	    CodeValue cv = new CodeValue(sCode,sText,sImage,nSort);
	    addCodeValue(cv);
	}
	
	
	public void addCodeValue(String sCode,String sText)
    {
        CodeValue cv = new CodeValue(sCode,sText);
        addCodeValue(cv);
    }
    
	
	private void addCodeValue(CodeValue cv)
	{
		String sCode = cv._sCode;
		_vCodeValues.add(cv);
		// Both sorted caches are rebuilt from the full list on the next getList call that needs
		// them.
		_vCodeValues_byText = null; // need to re-load if we have a by-text version of code value .. 
		_vCodeValues_bySort = null; // ditto if we have a by-sort version of code value ..
		// A repeated code replaces the earlier entry for lookups, but the earlier entry stays in
		// _vCodeValues.
		_mCodeValues.put(sCode,cv);
	}
	
	
    //
    // hasCode(): true if the code list has the designated code.
    //
	public boolean hasCode(String sCode)
	{
        boolean bRet = _mCodeValues.containsKey(sCode);
		return bRet;
	}
	
	
	
	//**************************************************************************************************
	// Looking up values.
	//
	
	private CodeValue getValue(String sCode)
	{
		CodeValue retVal = (CodeValue) _mCodeValues.get(sCode);
		if ( retVal == null )
		{
			// An unknown code is an error, not a null result; call hasCode first when absence is
			// expected.
			throw new CCLRuntimeException("fetching code '"+sCode+"' from codelist '"+_sCodeListName+"'");
		}
		return retVal;
	}
	
	
	public String getText(String sCode) 
	{
		String sRet = null;
		CodeValue cv = getValue(sCode);
		sRet = cv._sText;
		return sRet;
	}


    public String getImage(String sCode) 
    {
        String sRet = null;
        CodeValue cv = getValue(sCode);
        sRet = cv._sImage;
        return sRet;
    }

	
	
	
	//**************************************************************************************************
	// Get code list.
	//
    // getList() gives back the entire list. This may or may not be sorted (depending on the
    // argument we pass).
    //
    // Different sort options require a different physical version of the code list, so we build
    // those as needed, cache them and then return them on demand.
    //
	public ArrayList getList()
	{
        return getList(SORT_AS_IS);
	}
	
	
	public ArrayList getList(int nSortBy)
	{
		ArrayList vRet = null;
		if ( nSortBy == SORT_AS_IS )
		{
			// Returns the internal list itself; a caller changing it alters the code list without
			// clearing the sorted caches.
			vRet = _vCodeValues;
		}
		else
		if ( nSortBy == SORT_BY_TEXT )
		{
			if ( _vCodeValues_byText == null )
			{
				CodeValueTextComparator comp = new CodeValueTextComparator(_locale);
				_vCodeValues_byText = sortValuesUsingComparator(comp);
			}
			vRet = _vCodeValues_byText;
		}
		else
		if ( nSortBy == SORT_EXPLICIT )
		{
		    // list sorted by the "explicit sort" value.
		    if ( _vCodeValues_bySort == null )
		    {
		        CodeValueSortComparator comp = new CodeValueSortComparator();
		        _vCodeValues_bySort = sortValuesUsingComparator(comp);
		    }
		    vRet = _vCodeValues_bySort;
		}
		else
		{
			// Only 1, 2 and 3 are accepted; any other value throws.
			throw new CCLRuntimeException("invalid sort order="+nSortBy);
		}
		return vRet;
	}

	
	
	//**************************************************************************************************
	// Code lists can be sorted (but only if somebody asked for them to be sorted). Put the logic for
	// sorting the list into private classes.
	//

	//
	// The code value comparator uses the locale to make sure we collate properly for this aspect of
	// a particular locale.
	//
	final private class CodeValueTextComparator
		implements Comparator
	{
		Locale _comparator_locale = null;
		Collator    _comparator_collator = null;

		CodeValueTextComparator(Locale locale)
		{
			_comparator_locale = locale;
	    	_comparator_collator = Collator.getInstance(_comparator_locale);
		}

		public int compare(Object obj1, Object obj2) 
		{
			CodeValue cv1 = (CodeValue) obj1;
			CodeValue cv2 = (CodeValue) obj2;
			String s1 = cv1._sText;
			String s2 = cv2._sText;
			// Collator.compare throws on a null text, so every entry sorted by text must have
			// text.
			return _comparator_collator.compare(s1,s2);
		}

	
		public boolean equals(Object obj)
		{
			return _comparator_collator.equals(obj);
		}
	} // inner class CodeValueTextComparator

	
	
	//
	// 'sort explicit' compares using the "sort" value in each CodeValue object.
	//
	final private class CodeValueSortComparator
		implements Comparator
	{

		CodeValueSortComparator()
		{
		}

		public int compare(Object obj1, Object obj2) 
		{
			CodeValue v1 = (CodeValue) obj1;
			CodeValue v2 = (CodeValue) obj2;
			int nSort1 = v1.getSort();
			int nSort2 = v2.getSort();
			// Equal sort values compare as 0; sortValuesUsingComparator keeps such entries in
			// the order they were added.
			if ( nSort1 == nSort2 )
			{
				return 0;
			}
			return (nSort1 > nSort2 ? 1 : -1);
		}

	
		public boolean equals(Object obj)
		{
			return (this == obj);
		}
	} // inner class CodeValueSortComparator

	
	
    // 
    // sortValuesUsingComparator(): basic listing is not sorted. Sort a copy of it by the given
    // comparator, then copy the sorted data into a new list.
    //
    private ArrayList sortValuesUsingComparator(Comparator comp)
    {
    	// The sort is stable and keeps every entry: with sort values 5, 5, 7 all three come back,
    	// the two 5s in the order they were added, and entries with identical text likewise.
    	ArrayList vAll = new ArrayList(_vCodeValues);
    	Collections.sort(vAll, comp);
    	Iterator iterSet = vAll.iterator();
    	ArrayList vSorted = new ArrayList(_vCodeValues.size());
    	while ( iterSet.hasNext() )
    	{
    		Object obj = iterSet.next();
    		vSorted.add(obj);
    	}
    	return vSorted;
    }

    

} // class CCLCodeList 


// end of source file
