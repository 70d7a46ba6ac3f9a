/*
 * Keeps string key/value pairs in the order added and can join them into one string, such as a
 * query or a form body.
 */
package com.weltaren.utils;

import java.util.Vector;

/**
 * Key/value pairs kept in the order they were added.
 */
public class ValueMap
{
	public static final class Element
	{
		private String mKey;
		private String mValue;

		Element(String aKey, String aValue)
		{
			mKey = aKey;
			mValue = aValue;
		}

		public String getKey()
		{
			return mKey;
		}

		public String getValue()
		{
			return mValue;
		}
	}

	/**
	 * addValue always appends and never replaces, so the same key can appear twice and is joined
	 * twice.
	 */
	private Vector<Element> mElements = new Vector<Element>();

	public void addValue(String aKey, String aValue)
	{
		mElements.add(new Element(aKey, aValue));
	}

	public int size()
	{
		return mElements.size();
	}

	public Element elementAt(int nIdx)
	{
		// The index must be below size(); otherwise Vector throws ArrayIndexOutOfBoundsException.
		return mElements.elementAt(nIdx);
	}

	public void clear()
	{
		mElements.clear();
	}

	/**
	 * Joins the pairs as key, separator, value, with the joiner between pairs: "k1=v1&k2=v2" for
	 * ("=", "&"), and "" when empty.
	 */
	public String toString(String strSeparator, String strJoiner)
	{
		StringBuilder pBuilder = new StringBuilder();
		int nSize = mElements.size();
		for (int nIdx = 0; nIdx < nSize; nIdx++)
		{
			Element pElement = mElements.elementAt(nIdx);
			// The joiner goes only before the second and later pairs, so a single pair gives "k=v"
			// with no joiner at either end.
			if (nIdx > 0)
			{
				pBuilder.append(strJoiner);
			}
			pBuilder.append(pElement.getKey()).append(strSeparator).append(pElement.getValue());
		}
		return pBuilder.toString();
	}
}
